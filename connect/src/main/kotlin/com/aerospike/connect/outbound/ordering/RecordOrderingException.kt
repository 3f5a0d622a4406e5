package com.aerospike.connect.outbound.ordering

/**
 * A record-ordering lock was used out of turn.
 */
class RecordOrderingException(message: String) : Exception(message)
