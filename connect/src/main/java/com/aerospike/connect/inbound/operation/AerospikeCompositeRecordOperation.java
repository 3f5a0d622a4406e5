package com.aerospike.connect.inbound.operation;

import java.util.List;

import lombok.Value;

/**
 * Several single record operations from one message, executed in order. Only accepted when the transformer
 * config allows unsafe composite record operations: they are not atomic.
 */
@Value
public class AerospikeCompositeRecordOperation implements AerospikeRecordOperation {
    List<AerospikeSingleRecordOperation> operations;
}
