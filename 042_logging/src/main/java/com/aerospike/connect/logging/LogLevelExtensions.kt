/*
 * Checks logger level names against a fixed, case-insensitive set and converts them to Logback
 * levels, throwing IllegalArgumentException for anything else.
 */
package com.aerospike.connect.logging

import ch.qos.logback.classic.Level

import java.util.Locale

object LogLevelExtensions {
    @Throws(IllegalArgumentException::class)
    fun safeGetLevel(levelStr: String): Level {
        // Validating first means toLevel only ever sees one of the six accepted names.
        validateLevelStr(levelStr)
        return Level.toLevel(levelStr, Level.INFO)
    }

    @Throws(IllegalArgumentException::class)
    fun validateLevelStr(levelStr: String) {
        when (levelStr.uppercase(Locale.ROOT)) {
            "TRACE",
            "DEBUG",
            "INFO",
            "WARN",
            "ERROR",
            "OFF" -> return

            else -> throw IllegalArgumentException("invalid level ${levelStr}")
        }
    }
}
