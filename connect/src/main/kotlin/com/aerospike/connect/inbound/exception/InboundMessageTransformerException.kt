package com.aerospike.connect.inbound.exception

/**
 * The configured message transformer does not fit the source.
 */
class InboundMessageTransformerException(message: String) : Exception(message)
