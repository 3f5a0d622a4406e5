/*
 * Describes one multi-operation call on a single record: the key, the write policy, the ordered
 * Aerospike operations and the result codes to ignore. @Value generates the getters that
 * AerospikeSingleRecordOperation declares, plus equals and hashCode over all four fields.
 */
package com.aerospike.connect.inbound.operation;

import com.aerospike.client.Key;
import com.aerospike.client.Operation;
import com.aerospike.client.policy.WritePolicy;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.Value;

/**
 * Applies the operations, in order, to the record.
 */
@Value
public class AerospikeOperateOperation implements AerospikeSingleRecordOperation {
    Key key;
    WritePolicy writePolicy;
    List<Operation> operations;
    Set<Integer> ignoreErrorCodes;

    public AerospikeOperateOperation(Key key, WritePolicy writePolicy, List<Operation> operations) {
        // An empty set means no failure is ignored, whatever its result code.
        this(key, writePolicy, operations, Collections.emptySet());
    }

    public AerospikeOperateOperation(Key key, WritePolicy writePolicy, List<Operation> operations,
                                     Set<Integer> ignoreErrorCodes) {
        this.key = key;
        this.writePolicy = writePolicy;
        this.operations = operations;
        this.ignoreErrorCodes = ignoreErrorCodes;
    }
}
