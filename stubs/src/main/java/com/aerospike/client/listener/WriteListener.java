// Stand-in for the Aerospike Java client class com.aerospike.client.listener.WriteListener, kept in memory in this process.
package com.aerospike.client.listener;

import com.aerospike.client.AerospikeException;
import com.aerospike.client.Key;

public interface WriteListener {
    void onSuccess(Key key);

    void onFailure(AerospikeException exception);
}
