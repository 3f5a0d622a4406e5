/*
 * Forwards log calls to the wrapped SLF4J logger at trace level; isEnabled follows the logger's
 * trace setting.
 */
package com.aerospike.connect.metrics

import org.slf4j.Logger

internal class TraceLoggerProxy(logger: Logger) : LoggerProxy(logger) {
    override fun log(format: String, vararg arguments: Any) {
        logger.trace(format, *arguments)
    }

    override fun isEnabled(): Boolean = logger.isTraceEnabled
}
