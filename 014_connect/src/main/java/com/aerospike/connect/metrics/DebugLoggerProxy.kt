package com.aerospike.connect.metrics

import org.slf4j.Logger

/**
 * Logger proxy that writes at debug level and reports itself enabled only when debug logging is
 * enabled.
 */
internal class DebugLoggerProxy(logger: Logger): LoggerProxy(logger){
    override fun log(format: String, vararg arguments: Any?) = logger.debug(format, *arguments)
    override fun isEnabled() = logger.isDebugEnabled
}
