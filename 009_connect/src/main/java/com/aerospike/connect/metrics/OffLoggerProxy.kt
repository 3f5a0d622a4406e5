/*
 * Silent proxy that drops every message and always reports logging as disabled.
 */
package com.aerospike.connect.metrics

import org.slf4j.Logger

internal class OffLoggerProxy(logger: Logger) : LoggerProxy(logger) {
    override fun log(format: String, vararg arguments: Any) {
        // do nothing
    }

    override fun isEnabled() = false
}
