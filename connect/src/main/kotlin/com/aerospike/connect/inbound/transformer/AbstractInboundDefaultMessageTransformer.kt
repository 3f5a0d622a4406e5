/*
 * Turns a parsed inbound message into a single-record Aerospike operation. The converter extracts
 * the key, the bins and an optional TTL according to the mapping. The operation config builds a
 * write policy from the global timeouts and decides whether the result is a put or a delete.
 * Subclasses call transform with their source's settings.
 */
package com.aerospike.connect.inbound.transformer

import com.aerospike.connect.aerospike.config.AerospikeDeleteOperationConfig
import com.aerospike.connect.aerospike.config.AerospikeOperationConfig
import com.aerospike.connect.aerospike.config.AerospikeWriteOperationConfig
import com.aerospike.connect.inbound.aerospike.exception.ConvertToAerospikeException
import com.aerospike.connect.inbound.config.RecordMappingConfig
import com.aerospike.connect.inbound.converter.AerospikeRecordConverter
import com.aerospike.connect.inbound.converter.IntermediateInboundRecord
import com.aerospike.connect.inbound.operation.AerospikeDeleteOperation
import com.aerospike.connect.inbound.operation.AerospikePutOperation
import com.aerospike.connect.inbound.operation.AerospikeRecordOperation

/**
 * Base of a source's default message transformer: maps a parsed message by the source's mapping to a put of
 * its bins (write operation) or a delete of its key (delete operation).
 */
abstract class AbstractInboundDefaultMessageTransformer(
    private val aerospikeRecordConverter: AerospikeRecordConverter,
) {
    protected fun transform(
        mapping: RecordMappingConfig,
        record: IntermediateInboundRecord,
        aerospikeOperation: AerospikeOperationConfig,
        globalSocketTimeout: Int,
        globalTotalTimeout: Int,
    ): AerospikeRecordOperation {
        // The destructuring takes the converter result's first three components as key, bins and
        // TTL, in that order.
        val (key, bins, ttl) = aerospikeRecordConverter.extractRecord(mapping, record)
        val writePolicy = aerospikeOperation.toWritePolicy(globalSocketTimeout, globalTotalTimeout)
        // The config interface is not sealed, so any implementation other than write or delete
        // reaches the else branch and fails the conversion.
        return when (aerospikeOperation) {
            is AerospikeWriteOperationConfig -> {
                // A null TTL leaves the expiration as toWritePolicy set it, and the delete branch
                // never applies the TTL.
                ttl?.let { writePolicy.expiration = it }
                AerospikePutOperation(key, writePolicy, bins, aerospikeOperation.ignoreErrorCodes)
            }
            is AerospikeDeleteOperationConfig ->
                AerospikeDeleteOperation(key, writePolicy, aerospikeOperation.ignoreErrorCodes)
            else -> throw ConvertToAerospikeException(
                "Unsupported ${AerospikeOperationConfig::class.java} implementation ${aerospikeOperation.javaClass} found",
            )
        }
    }
}
