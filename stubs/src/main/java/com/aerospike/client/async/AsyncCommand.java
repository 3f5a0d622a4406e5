// Stand-in for the Aerospike Java client class com.aerospike.client.async.AsyncCommand, kept in memory in this process.
// A command run by EventLoop.execute(Cluster, AsyncCommand) against the in-memory server.
package com.aerospike.client.async;

import com.aerospike.client.AerospikeException;
import com.aerospike.client.cluster.Cluster;
import com.aerospike.client.cluster.Node;
import com.aerospike.client.metrics.LatencyType;
import com.aerospike.client.policy.Policy;

public abstract class AsyncCommand {
    protected final Policy policy;
    protected final boolean isSingle;
    /** Request bytes after writeBuffer(); the reply's message header after the command ran. */
    protected byte[] dataBuffer;
    protected int dataOffset;
    protected int receiveSize;

    public AsyncCommand(Policy policy, boolean isSingle) {
        this.policy = policy;
        this.isSingle = isSingle;
    }

    protected abstract boolean isWrite();

    protected abstract Node getNode(Cluster cluster);

    protected LatencyType getLatencyType() {
        return LatencyType.WRITE;
    }

    /** Fills dataBuffer[0..dataOffset) with the request. */
    protected abstract void writeBuffer();

    /** Gives back the request buffer once it was sent. */
    protected void putBuffer(byte[] buffer) {
    }

    /** Reads the reply in dataBuffer[0..receiveSize); throws AerospikeException on an error result. */
    protected abstract boolean parseResult();

    protected abstract boolean prepareRetry(boolean timeout);

    protected abstract void onSuccess();

    protected abstract void onFailure(AerospikeException e);
}
