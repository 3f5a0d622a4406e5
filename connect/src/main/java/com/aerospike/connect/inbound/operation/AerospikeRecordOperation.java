package com.aerospike.connect.inbound.operation;

/**
 * An operation on Aerospike a message is transformed to: a single record operation, a composite of them, or a
 * skip.
 */
public interface AerospikeRecordOperation {
}
