/*
 * Holds what deleting one record needs: its key, the write policy and the result codes whose
 * failures are ignored. Lombok's @Value makes the fields final and adds getters, and the
 * two-argument constructor supplies an empty ignore set.
 */
package com.aerospike.connect.inbound.operation;

import com.aerospike.client.Key;
import com.aerospike.client.policy.WritePolicy;

import java.util.Collections;
import java.util.Set;

import lombok.Value;

/**
 * Deletes the record.
 */
@Value
public class AerospikeDeleteOperation implements AerospikeSingleRecordOperation {
    Key key;
    WritePolicy writePolicy;
    Set<Integer> ignoreErrorCodes;

    public AerospikeDeleteOperation(Key key, WritePolicy writePolicy) {
        this(key, writePolicy, Collections.emptySet());
    }

    public AerospikeDeleteOperation(Key key, WritePolicy writePolicy, Set<Integer> ignoreErrorCodes) {
        this.key = key;
        this.writePolicy = writePolicy;
        this.ignoreErrorCodes = ignoreErrorCodes;
    }
}
