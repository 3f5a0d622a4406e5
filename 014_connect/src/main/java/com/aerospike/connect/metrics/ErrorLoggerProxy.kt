/*
 * Sends every proxied log call to the wrapped logger's error level, enabled whenever error logging
 * is.
 */
package com.aerospike.connect.metrics

import org.slf4j.Logger

internal class ErrorLoggerProxy(logger: Logger) : LoggerProxy(logger) {
    override fun log(format: String, vararg arguments: Any?) = logger.error(format, *arguments)
    override fun isEnabled() = logger.isErrorEnabled
}
