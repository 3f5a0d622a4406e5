/*
 * Decides whether an exception is one of the three types treated as invalid-record errors.
 */
package com.aerospike.connect.inbound.aerospike.exception

import com.aerospike.connect.inbound.exception.InvalidAerospikeRecordOperationException

/**
 * Checks only the runtime type of this exception, so subclasses match, but its cause chain is
 * never examined.
 */
fun Exception.isInvalidRecordException(): Boolean {
    return (
            this is ConvertToAerospikeException ||
                    this is InvalidAerospikeRecordOperationException ||
                    this is ParsingException
            )
}
