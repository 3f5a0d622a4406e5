/*
 * Sets up logback in code when the singleton is built: it routes jboss and java.util.logging
 * output through SLF4J, clears the logger context, then attaches a rolling file appender, a
 * console appender or both to the root logger. Logger levels are applied from three maps in turn,
 * so a later map overrides an earlier one for the same logger name. Each level that is applied is
 * recorded in logLevels, and getLoggingConfig reports those recorded levels back in a copy of the
 * config.
 */
package com.aerospike.connect.logging

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.ConsoleAppender
import ch.qos.logback.core.encoder.Encoder
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy
import com.aerospike.connect.logging.LoggingConfig.Companion.DEFAULT_LOG_LEVEL
import com.aerospike.connect.logging.LoggingConfig.Companion.TIMEZONE_MARKER
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.LogManager
import jakarta.inject.Singleton
import org.slf4j.LoggerFactory
import org.slf4j.bridge.SLF4JBridgeHandler

/**
 * Configures logging with logback following SLF4J API.
 */
@Singleton
class LoggingConfigurator(private val loggingConfig: LoggingConfig,
        private val customDefaultLevels : Map<String, String> = emptyMap()) {

    // Maps logger name to Level
    private val logLevels = ConcurrentHashMap<String, Level>()

    init {
        // Make jboss logging use slf4j
        System.setProperty("org.jboss.logging.provider", "slf4j")

        // Route all java.util.logging logging related messages
        LogManager.getLogManager().reset()
        // The reset above removes the handlers already on java.util.logging loggers, so its
        // records reach output only through this bridge and are not printed twice.
        SLF4JBridgeHandler.install()

        // Validation runs before the logback context is cleared.
        loggingConfig.validate()

        // Resetting the context drops appenders and levels set up from any logback config file, so
        // only the appenders added below remain.
        val context = LoggerFactory.getILoggerFactory() as LoggerContext
        // Clear existing config
        context.reset()

        val root = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME) as Logger
        // Root starts at INFO; a root entry in any of the level maps below replaces this level.
        root.level = Level.INFO

        var enableConsoleLogging = loggingConfig.enableConsoleLogging

        // With no file path, console logging is forced on, so the root logger always gets at least
        // one appender.
        if (loggingConfig.logFilePath != null) {
            val fileAppender = logFileAppender(context, loggingConfig)
            root.addAppender(fileAppender)
        }
        else {
            // If logFilePath is not configured, default will be console logging.
            enableConsoleLogging = true
        }

        if (enableConsoleLogging) {
            val consoleAppender = consoleAppender(context, loggingConfig)
            root.addAppender(consoleAppender)
        }

        // Default levels of the dependencies are configured here.
        setLogLevel(DEFAULT_LOG_LEVEL.mapValues { Level.toLevel(it.value, Level.INFO) })

        // Configure components like adaptors having their default levels.
        setLogLevel(customDefaultLevels.mapValues { Level.toLevel(it.value, Level.INFO) })

        // Levels configured in the logging config
        setLogLevel(loggingConfig.levels.mapValues { Level.toLevel(it.value, Level.INFO) })
    }

    fun getLoggingConfig(): LoggingConfig {
        // Only loggers set through setLogLevel appear, with lowercased level names; for example
        // Level.DEBUG becomes "debug".
        return loggingConfig.copy(levels  = logLevels.mapValues { it.value.toString().lowercase() })
    }

    fun setLogLevel(levels: Map<String, Level>) {
        for ((loggingCategory, requestedLevel) in levels) {
            // The root name is matched ignoring case, so "root" and "ROOT" both map to
            // Logger.ROOT_LOGGER_NAME and share one key in logLevels; other names are used exactly
            // as given.
            val name = if (loggingCategory.lowercase() == Logger.ROOT_LOGGER_NAME.lowercase()) Logger.ROOT_LOGGER_NAME else loggingCategory
            val logger = LoggerFactory.getLogger(name) as Logger
            logger.level = requestedLevel
            // A repeated name overwrites the earlier entry, so the map holds the last level set
            // for each logger.
            logLevels[name] = logger.level
        }
    }

    private fun logFileAppender(context: LoggerContext, loggingConfig: LoggingConfig):
        RollingFileAppender<ILoggingEvent> {
        val rollingFileAppender = RollingFileAppender<ILoggingEvent>()
        rollingFileAppender.isAppend = true
        rollingFileAppender.context = context

        // This method is only called from init after logFilePath has been checked to be non-null.
        val logFilePath = loggingConfig.logFilePath!!
        rollingFileAppender.file = logFilePath.absolutePath

        val policy = TimeBasedRollingPolicy<ILoggingEvent>()
        policy.fileNamePattern = getRollingFileNamePattern(logFilePath, loggingConfig.rollingFileNamePattern)
        policy.maxHistory = loggingConfig.maxHistory
        // The policy gets its parent and context before start so that it is fully configured when
        // started.
        policy.setParent(rollingFileAppender)
        policy.context = context
        policy.start()

        rollingFileAppender.rollingPolicy = policy

        // Each appender builds its own encoder through encoder(), so the file and console
        // appenders do not share one.
        rollingFileAppender.encoder = encoder(context, loggingConfig)

        rollingFileAppender.name = "rollingFileAppender"

        rollingFileAppender.start()
        return rollingFileAppender
    }

    private fun encoder(context: LoggerContext, loggingConfig: LoggingConfig): Encoder<ILoggingEvent> {
        val encoder = if (loggingConfig.logFormat == LogFormat.JSON) {
            JsonLayoutEncoder()
        } else {
            PatternLayoutEncoder().apply { pattern = getLoggingPattern(loggingConfig) }
        }
        encoder.context = context
        encoder.start()
        return encoder
    }

    private fun getLoggingPattern(loggingConfig: LoggingConfig): String {
        val timezoneName = loggingConfig.timezoneName
        val timezoneCorrected = matchingTimezoneId(timezoneName)

        // pattern like this can help logging current time in a specific timezone
        // <pattern>%d{yyyy-MM-dd'T'HH:mm:ssXXX, Etc/UTC} %-3level %msg%n</pattern>
        return loggingConfig.logPattern.replace(
            TIMEZONE_MARKER, if (timezoneCorrected != null) ",$timezoneCorrected" else ""
        )
    }

    private fun consoleAppender(context: LoggerContext, loggingConfig: LoggingConfig):
        ConsoleAppender<ILoggingEvent> {
        val consoleAppender = ConsoleAppender<ILoggingEvent>()
        consoleAppender.context = context

        consoleAppender.encoder = encoder(context, loggingConfig)

        consoleAppender.name = "consoleAppender"
        consoleAppender.start()
        return consoleAppender
    }

    private fun getRollingFileNamePattern(file: File, rollingFilePattern: String): String {
        val fileName = file.name
        val dirName = file.absoluteFile.parent

        // Split on last '.'. We are expecting something like service.log, it will give output as [service, log]
        val tokens = fileName.split("\\.(?=[^\\.]+$)".toRegex())
        val fileNamePrefix = tokens[0]
        // A name with no dot yields one token, so the rolled file ends in just ".gz", as in
        // "service.<pattern>.gz".
        val fileNameExtension = if (tokens.size > 1) ".${tokens[1]}.gz" else ".gz"
        return File(
            dirName,
            "$fileNamePrefix.$rollingFilePattern" +
                fileNameExtension
        ).absolutePath
    }
}
