// Stand-in for the Aerospike Java client class com.aerospike.client.async.EventLoop, kept in memory in this process.
// Runs commands on one netty event loop; a command's request is applied to the in-memory server.
package com.aerospike.client.async;

import com.aerospike.client.AerospikeException;
import com.aerospike.client.cluster.Cluster;
import com.aerospike.client.server.RecordStore;
import io.netty.util.concurrent.EventExecutor;

public final class EventLoop {
    private final EventExecutor executor;
    private final int index;

    EventLoop(EventExecutor executor, int index) {
        this.executor = executor;
        this.index = index;
    }

    /** Runs a task on this loop. */
    public void execute(Runnable task) {
        executor.execute(task);
    }

    /**
     * Runs the command on this loop: its request (dataBuffer[0..dataOffset) after writeBuffer()) is applied
     * to the in-memory server, the reply's 22-byte message header is put into dataBuffer, then parseResult()
     * decides between onSuccess() and onFailure().
     */
    public void execute(Cluster cluster, AsyncCommand command) {
        executor.execute(() -> {
            try {
                command.getNode(cluster);
                command.writeBuffer();
                byte[] request = command.dataBuffer;
                byte[] reply = RecordStore.apply(request, 0, command.dataOffset);
                command.putBuffer(request);
                command.dataBuffer = reply;
                command.dataOffset = 0;
                command.receiveSize = reply.length;
                command.parseResult();
            } catch (AerospikeException e) {
                command.onFailure(e);
                return;
            }
            command.onSuccess();
        });
    }

    @Override
    public String toString() {
        return "EventLoop[" + index + "]";
    }
}
