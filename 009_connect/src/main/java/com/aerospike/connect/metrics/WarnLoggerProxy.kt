package com.aerospike.connect.metrics

import org.slf4j.Logger

/**
 * Proxy class that invokes `warn()` on the provided Logger.
 *
 * @constructor Constructs a proxy that invokes `warn()` on the provided Logger.
 * @param logger The Logger to wrap.
 */
internal class WarnLoggerProxy(logger: Logger) : LoggerProxy(logger) {
    /**
     * @see LoggerProxy.log
     */
    override fun log(format: String, vararg arguments: Any) {
        logger.warn(format, *arguments)
    }

    /**
     * @see LoggerProxy.isEnabled
     */
    override fun isEnabled(): Boolean {
        return logger.isWarnEnabled
    }
}
