/*
 * Forwards log calls to the wrapped SLF4J logger at warn level; isEnabled follows the logger's
 * warn setting.
 */
package com.aerospike.connect.metrics

import org.slf4j.Logger

internal class WarnLoggerProxy(logger: Logger) : LoggerProxy(logger) {
    override fun log(format: String, vararg arguments: Any) {
        logger.warn(format, *arguments)
    }

    override fun isEnabled(): Boolean = logger.isWarnEnabled
}
