// Stand-in for the Aerospike Java client class com.aerospike.client.listener.DeleteListener, kept in memory in this process.
package com.aerospike.client.listener;

import com.aerospike.client.AerospikeException;
import com.aerospike.client.Key;

public interface DeleteListener {
    void onSuccess(Key key, boolean existed);

    void onFailure(AerospikeException exception);
}
