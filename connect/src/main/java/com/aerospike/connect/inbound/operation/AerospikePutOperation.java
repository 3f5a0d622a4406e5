/*
 * Carries a bin write to one record: the key, the write policy, the bins and the result codes
 * whose failures are ignored. The policy may also carry the record's TTL as its expiration, and
 * @Value supplies the interface's getters.
 */
package com.aerospike.connect.inbound.operation;

import com.aerospike.client.Bin;
import com.aerospike.client.Key;
import com.aerospike.client.policy.WritePolicy;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.Value;

/**
 * Writes the bins to the record.
 */
@Value
public class AerospikePutOperation implements AerospikeSingleRecordOperation {
    Key key;
    WritePolicy writePolicy;
    List<Bin> bins;
    Set<Integer> ignoreErrorCodes;

    public AerospikePutOperation(Key key, WritePolicy writePolicy, List<Bin> bins) {
        // Without explicit codes the set is empty, so every failure counts.
        this(key, writePolicy, bins, Collections.emptySet());
    }

    public AerospikePutOperation(Key key, WritePolicy writePolicy, List<Bin> bins, Set<Integer> ignoreErrorCodes) {
        this.key = key;
        this.writePolicy = writePolicy;
        this.bins = bins;
        this.ignoreErrorCodes = ignoreErrorCodes;
    }
}
