/*
 * Maps a level name to a logback Level, accepting only six names regardless of case and throwing
 * for any other.
 */
package com.aerospike.connect.logging

import ch.qos.logback.classic.Level

object LogLevelExtensions {
    @Throws(IllegalArgumentException::class)
    fun safeGetLevel(levelStr: String): Level {
        validateLevelStr(levelStr)

        // Validation has already run, so an unknown name throws instead of silently falling back
        // to INFO.
        return Level.toLevel(levelStr, Level.INFO)
    }

    @Throws(IllegalArgumentException::class)
    fun validateLevelStr(levelStr: String) {
        when (levelStr.uppercase()) {
            "OFF", "INFO", "WARN", "DEBUG", "ERROR", "TRACE" -> {}
            else -> {
                throw IllegalArgumentException("invalid level $levelStr")
            }
        }
    }
}
