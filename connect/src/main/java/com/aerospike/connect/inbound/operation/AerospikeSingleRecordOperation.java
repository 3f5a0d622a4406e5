package com.aerospike.connect.inbound.operation;

import com.aerospike.client.Key;
import com.aerospike.client.policy.WritePolicy;

import java.util.Set;

/**
 * An operation on one record.
 */
public interface AerospikeSingleRecordOperation extends AerospikeRecordOperation {
    Key getKey();

    WritePolicy getWritePolicy();

    /**
     * Aerospike result codes that are ignored when the operation fails with them.
     */
    Set<Integer> getIgnoreErrorCodes();
}
