package com.aerospike.connect.logging

import ch.qos.logback.classic.Level

object LogLevelExtensions
{
    // Validation runs first, so the INFO fallback in toLevel is never reached.
    fun safeGetLevel(levelStr:String) : Level
    {
        validateLevelStr(levelStr) // or throws illegal arg excp
        // because we know the value, we can use Level.toLevel
        val level = Level.toLevel(levelStr, Level.INFO)
        return level
    }

    fun validateLevelStr(levelStr:String) {
        // Case-insensitive; any name outside this list throws.
        when (levelStr.uppercase()) {
            "OFF",
            "INFO",
            "WARN",
            "DEBUG",
            "ERROR",
            "TRACE" -> { }
            else -> throw IllegalArgumentException("invalid level $levelStr")
        }
    }

}
