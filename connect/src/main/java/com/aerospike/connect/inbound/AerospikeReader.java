package com.aerospike.connect.inbound;

import com.aerospike.client.BatchRead;
import com.aerospike.client.Key;
import com.aerospike.client.Record;
import com.aerospike.client.policy.BatchPolicy;
import com.aerospike.client.policy.Policy;

import java.util.List;

/**
 * Reads records of the Aerospike cluster the connector writes to, for message transformers.
 */
public interface AerospikeReader {
    /**
     * @deprecated use {@link #get(Policy, Key)}.
     */
    @Deprecated
    Record getRecord(Key key);

    Record get(Policy policy, Key key);

    Record get(Policy policy, Key key, String... binNames);

    /**
     * Reads each {@link BatchRead}'s record into it.
     */
    void get(BatchPolicy policy, List<BatchRead> records);

    Record[] get(BatchPolicy policy, Key[] keys);

    Record[] get(BatchPolicy policy, Key[] keys, String... binNames);
}
