package com.aerospike.connect.pulsar.inbound.exception

/**
 * The Pulsar sink configuration is invalid, or holds nothing for a record's topic.
 */
class ConfigurationException(message: String, cause: Throwable? = null) : Exception(message, cause)
