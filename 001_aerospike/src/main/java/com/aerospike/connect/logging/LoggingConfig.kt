/*
 * Holds the logging settings, read under JSON property names, each with a default, and checks them
 * before use. The caller builds the config and then calls validate, which throws a plain Exception
 * at the first bad setting. Validation can create the log file on disk.
 */
package com.aerospike.connect.logging

import com.aerospike.connect.logging.LogLevelExtensions.validateLevelStr
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.File
import java.io.IOException

data class LoggingConfig (
    @JsonProperty("file")
    val logFilePath: File? = null,
    @JsonProperty("max-history")
    val maxHistory: Int = 30,
    val levels: Map<String, String> = DEFAULT_LOG_LEVEL,
    @JsonProperty("rolling-file-pattern")
    val rollingFileNamePattern: String = "%d{yyyy-MM-dd}",
    @JsonProperty("enable-console-logging")
    val enableConsoleLogging: Boolean = false,
    @JsonProperty("timezone")
    val timezoneName: String? = null,
    @JsonProperty("log-pattern")
    val logPattern: String = "%date{yyyy-MM-dd HH:mm:ss.SSS z$TIMEZONE_MARKER} %-5level %logger{0} - %msg%n%ex",
    @JsonProperty("ticker-interval")
    val tickerIntervalSeconds: Int = 10,
    @JsonProperty("format")
    val logFormat: LogFormat = LogFormat.SIMPLE

) {
    companion object {
        val DEFAULT_LOG_LEVEL: Map<String, String> = mapOf(
            "ROOT" to "info",
            "org.xnio" to "error",
            "org.jboss" to "off",
            "org.reflections" to "error"
        )

        val TIMEZONE_MARKER = "__TZ__"
    }
    fun validate() {
        // Zero or negative values are rejected; 1 passes.
        if (tickerIntervalSeconds < 1)
            throw Exception("ticker-interval $tickerIntervalSeconds should be greater than 1")
        if (maxHistory <= 0)
            throw Exception("invalid max-history $maxHistory - should be > 0")
        // Runs only when a path is set. A missing file is created first, and both a false return
        // and an IOException give the same error.
        logFilePath?.let {
            if (!logFilePath.exists()) {
                try {
                    if (!logFilePath.createNewFile()) {
                        throw Exception("error creating log file $logFilePath")
                    }
                } catch (e: IOException) {
                    throw Exception("error creating log file $logFilePath")
                }
            }
            if (!logFilePath.canWrite()) {
                throw Exception("cannot write log file $logFilePath")
            }
        }
        // Only the level values are checked, not the logger names. Each IllegalArgumentException
        // is rethrown with the logger key.
        for ((key, value) in levels) {
            try {
                value.validateLevelStr()
            } catch (e: IllegalArgumentException) {
                throw Exception("invalid level $value for $key")
            }
        }
        if (timezoneName != null)
            if (!timezoneName.validTimeZone())
                throw Exception("invalid timezone $timezoneName")
    }

    /**
     * A name is valid when matchingTimezoneId returns a non-null id.
     */
    private fun String.validTimeZone() = this.matchingTimezoneId() != null
}
