/*
 * Sends formatted messages to the wrapped slf4j logger at info level.
 */
package com.aerospike.connect.metrics

import org.slf4j.Logger

internal class InfoLoggerProxy(logger: Logger) : LoggerProxy(logger) {
    override fun log(format: String, vararg arguments: Any) {
        logger.info(format, *arguments)
    }

    override fun isEnabled() = logger.isInfoEnabled
}
