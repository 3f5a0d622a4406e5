package com.aerospike.connect.inbound.exception

/**
 * The message's transformer asked to skip it (an AerospikeSkipRecordOperation): nothing is written.
 */
class SkipMessageException : Exception()
