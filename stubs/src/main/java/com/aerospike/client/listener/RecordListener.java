// Stand-in for the Aerospike Java client class com.aerospike.client.listener.RecordListener, kept in memory in this process.
package com.aerospike.client.listener;

import com.aerospike.client.AerospikeException;
import com.aerospike.client.Key;
import com.aerospike.client.Record;

public interface RecordListener {
    void onSuccess(Key key, Record record);

    void onFailure(AerospikeException exception);
}
