package com.aerospike.connect.jms.inbound.config

/**
 * Contains the configuration for a format interpreter.
 *
 * @see com.aerospike.connect.jms.inbound.JmsMessageFormat
 */
interface MessageFormatConfig {
    /**
     * Called for each concrete format config.
     */
    fun validate()
}
