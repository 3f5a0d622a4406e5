/*
 * Configures process-wide logging through logback at construction: JUL output is bridged to SLF4J,
 * the logback context is reset, and the root logger gets a rolling file appender, a console
 * appender or both. Per-logger levels are then applied in three layers: built-in defaults, then
 * custom defaults, then configured levels, with later layers overriding earlier ones for the same
 * logger name. Each level set is recorded in logLevels, and the loggingConfig getter rebuilds the
 * config from the base config plus those recorded levels. Both appenders use the same pattern, in
 * which the timezone marker is filled from a matched timezone id.
 */
package com.aerospike.connect.logging

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.ConsoleAppender
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.LogManager
import javax.inject.Singleton
import org.slf4j.LoggerFactory
import org.slf4j.bridge.SLF4JBridgeHandler

@Singleton
class LoggingConfigurator(
    loggingConfig: LoggingConfig,
    customDefaultLevels: Map<String, String> = emptyMap()
) {
    private val baseConfig: LoggingConfig = loggingConfig

    /**
     * Holds the level last set through setLogLevel for each logger name. It is the only source of
     * levels in the loggingConfig getter, so levels changed directly on logback loggers are not
     * reflected there.
     */
    private val logLevels = ConcurrentHashMap<String, Level>()

    /**
     * Levels are reported as lowercase strings; for example, WARN set for "com.x" appears as
     * "warn".
     */
    val loggingConfig: LoggingConfig
        get() = baseConfig.copy(
            levels = logLevels.mapValues { it.value.toString().lowercase(Locale.getDefault()) }
        )

    init {
        // This is for slf4j to pick up logging via logback
        System.setProperty("org.jboss.logging.provider", "slf4j")

        // Route JUL to SL4FJ
        LogManager.getLogManager().reset()
        SLF4JBridgeHandler.removeHandlersForRootLogger()
        SLF4JBridgeHandler.install()

        baseConfig.validate()

        val context = LoggerFactory.getILoggerFactory() as LoggerContext
        // Resetting drops previously configured appenders and levels, so only the appenders added
        // below remain.
        context.reset()

        val root = LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME) as Logger
        root.level = Level.INFO

        var enableConsoleLogging = baseConfig.enableConsoleLogging

        baseConfig.logFilePath?.let { logFile ->
            root.addAppender(logFileAppender(context, baseConfig))
        } ?: run {
            // Without a log file path, console output is forced on even if it is disabled in the
            // config, so the root logger always has an appender.
            enableConsoleLogging = true
        }

        if (enableConsoleLogging) {
            root.addAppender(consoleAppender(context, baseConfig))
        }

        // The order of these three calls matters because later calls override earlier ones for the
        // same name. Unrecognized level strings fall back to INFO.
        setLogLevel(LoggingConfig.DEFAULT_LOG_LEVEL.mapValues { Level.toLevel(it.value, Level.INFO) })
        setLogLevel(customDefaultLevels.mapValues { Level.toLevel(it.value, Level.INFO) })
        setLogLevel(baseConfig.levels.mapValues { Level.toLevel(it.value, Level.INFO) })
    }

    fun setLogLevel(levels: Map<String, Level>) {
        levels.forEach { (name, level) ->
            val loggerName = if (name.equals(org.slf4j.Logger.ROOT_LOGGER_NAME, true)) org.slf4j.Logger.ROOT_LOGGER_NAME else name
            val logger = LoggerFactory.getLogger(loggerName) as Logger
            logger.level = level
            logLevels[loggerName] = logger.level
        }
    }

    private fun logFileAppender(
        context: LoggerContext,
        loggingConfig: LoggingConfig
    ): RollingFileAppender<ILoggingEvent> {
        val rollingFileAppender = RollingFileAppender<ILoggingEvent>()
        rollingFileAppender.isAppend = true
        rollingFileAppender.context = context

        // This method is only reached from init's logFilePath let block, so the value is non-null
        // here.
        val logFilePath = loggingConfig.logFilePath!!
        rollingFileAppender.file = logFilePath.absolutePath

        val rollingPolicy = TimeBasedRollingPolicy<ILoggingEvent>()
        rollingPolicy.fileNamePattern = getRollingFileNamePattern(
            logFilePath,
            loggingConfig.rollingFileNamePattern
        )
        rollingPolicy.maxHistory = loggingConfig.maxHistory
        // The policy is linked to its parent appender and started before it is assigned, so it is
        // ready when the appender itself starts.
        rollingPolicy.setParent(rollingFileAppender)
        rollingPolicy.context = context
        rollingPolicy.start()

        rollingFileAppender.rollingPolicy = rollingPolicy

        val encoder = PatternLayoutEncoder()
        encoder.pattern = getLoggingPattern(loggingConfig)
        encoder.context = context
        encoder.start()

        rollingFileAppender.encoder = encoder
        rollingFileAppender.name = "rollingFileAppender"
        rollingFileAppender.start()

        return rollingFileAppender
    }

    private fun getLoggingPattern(loggingConfig: LoggingConfig): String {
        // The marker becomes a comma followed by the matched id (for example ",UTC"). It is
        // removed when the name is null or matches no zone.
        val timezoneCorrected = matchingTimezoneId(loggingConfig.timezoneName)
        return loggingConfig.logPattern.replace(
            LoggingConfig.TIMEZONE_MARKER,
            timezoneCorrected?.let { ",$it" } ?: "")
    }

    private fun consoleAppender(
        context: LoggerContext,
        loggingConfig: LoggingConfig
    ): ConsoleAppender<ILoggingEvent> {
        val consoleAppender = ConsoleAppender<ILoggingEvent>()
        consoleAppender.context = context

        val encoder = PatternLayoutEncoder()
        encoder.pattern = getLoggingPattern(loggingConfig)
        encoder.context = context
        encoder.start()

        consoleAppender.encoder = encoder
        consoleAppender.name = "consoleAppender"
        consoleAppender.start()

        return consoleAppender
    }

    /**
     * Adds rolling pattern as a suffix to the base file name
     * E.g.,
     * adt_info.log => adt_info.rollingFilePattern.log.gz
     * JSON log file path = adt_info.log
     * rollingFilePattern = "yyyy-MM-dd'T'HH"
     * JSON log rolling file name pattern = adt_info.yyyy-MM-dd'T'HH.log.gz
     */
    private fun getRollingFileNamePattern(file: File, rollingFilePattern: String): String {
        val fileName = file.name
        // The parent is taken from the absolute file, so relative paths resolve against the
        // working directory rather than yielding null.
        val fileDir = file.absoluteFile.parent

        // The split happens at the last dot only. For example, "app.v2.log" with pattern
        // "yyyy-MM-dd" becomes <dir>/app.v2.yyyy-MM-dd.log.gz. A name without a dot, such as
        // "app", becomes app.yyyy-MM-dd.gz.
        val tokens = fileName.split("\\.(?=[^\\.]+$)".toRegex())
        val fileNamePrefix = tokens[0]
        val fileNameExtension = if (tokens.size > 1) ".${tokens[1]}.gz" else ".gz"

        return File(fileDir, "$fileNamePrefix.$rollingFilePattern$fileNameExtension").absolutePath
    }
}
