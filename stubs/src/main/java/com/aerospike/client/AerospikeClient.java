// Stand-in for the Aerospike Java client class com.aerospike.client.AerospikeClient, kept in memory in this process.
// "Connects" to the in-memory server of this process (server.RecordStore), which every client shares.
package com.aerospike.client;

import com.aerospike.client.async.EventLoop;
import com.aerospike.client.cluster.Cluster;
import com.aerospike.client.listener.DeleteListener;
import com.aerospike.client.listener.RecordListener;
import com.aerospike.client.listener.WriteListener;
import com.aerospike.client.policy.BatchPolicy;
import com.aerospike.client.policy.ClientPolicy;
import com.aerospike.client.policy.Policy;
import com.aerospike.client.policy.WritePolicy;
import com.aerospike.client.server.RecordStore;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AerospikeClient implements Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(AerospikeClient.class);

    public final WritePolicy writePolicyDefault = new WritePolicy();

    private final Cluster cluster;

    /**
     * Opens no connection: hosts only go to Cluster and the log, so no connection error can come
     * from here, unlike the real client, which throws when it reaches no seed.
     */
    public AerospikeClient(ClientPolicy policy, Host... hosts) {
        this.cluster = new Cluster(hosts);
        LOG.debug("connected to the in-memory Aerospike server as {} (seeds {})",
            policy != null && policy.user != null ? policy.user : "anonymous", Arrays.toString(hosts));
    }

    public Cluster getCluster() {
        return cluster;
    }

    @Override
    public void close() {
        // Only logs, while the real client shuts its cluster down here.
        LOG.debug("closed client of {}", cluster);
    }

    public void put(EventLoop eventLoop, WriteListener listener, WritePolicy policy, Key key, Bin... bins) {
        WritePolicy writePolicy = policy != null ? policy : writePolicyDefault;
        // A null eventLoop fails here, whereas the real client then chooses an event loop
        // round-robin.
        eventLoop.execute(() -> {
            try {
                List<Operation> ops = new ArrayList<>();
                for (Bin bin : bins) {
                    ops.add(Operation.put(bin));
                }
                RecordStore.write("put", writePolicy, key, ops);
            } catch (AerospikeException e) {
                listener.onFailure(e);
                return;
            }
            listener.onSuccess(key);
        });
    }

    public void delete(EventLoop eventLoop, DeleteListener listener, WritePolicy policy, Key key) {
        WritePolicy writePolicy = policy != null ? policy : writePolicyDefault;
        eventLoop.execute(() -> {
            boolean existed;
            try {
                existed = RecordStore.delete("delete", writePolicy, key);
            } catch (AerospikeException e) {
                listener.onFailure(e);
                return;
            }
            listener.onSuccess(key, existed);
        });
    }

    /** Applies the operations in order; the listener gets the bins read by get operations. */
    public void operate(EventLoop eventLoop, RecordListener listener, WritePolicy policy, Key key, Operation... operations) {
        WritePolicy writePolicy = policy != null ? policy : writePolicyDefault;
        eventLoop.execute(() -> {
            Record record;
            try {
                record = operate(writePolicy, key, operations);
            } catch (AerospikeException e) {
                listener.onFailure(e);
                return;
            }
            listener.onSuccess(key, record);
        });
    }

    /**
     * The policy is ignored, unlike the real client, which applies its timeouts and retries and
     * uses readPolicyDefault when it is null.
     */
    public Record get(Policy policy, Key key) {
        return RecordStore.read(key, null);
    }

    public Record get(Policy policy, Key key, String... binNames) {
        return RecordStore.read(key, binNames);
    }

    /** Sets each BatchRead's record (null when missing). */
    public void get(BatchPolicy policy, List<BatchRead> records) {
        for (BatchRead batchRead : records) {
            if (batchRead.readAllBins) {
                batchRead.record = RecordStore.read(batchRead.key, null);
            } else if (batchRead.binNames != null) {
                batchRead.record = RecordStore.read(batchRead.key, batchRead.binNames);
            } else {
                batchRead.record = RecordStore.readHeader(batchRead.key);
            }
        }
    }

    /** One record per key, null where the record does not exist. */
    public Record[] get(BatchPolicy policy, Key[] keys) {
        Record[] records = new Record[keys.length];
        for (int i = 0; i < keys.length; i++) {
            records[i] = RecordStore.read(keys[i], null);
        }
        return records;
    }

    /** One record per key with the named bins, null where the record does not exist. */
    public Record[] get(BatchPolicy policy, Key[] keys, String... binNames) {
        Record[] records = new Record[keys.length];
        for (int i = 0; i < keys.length; i++) {
            records[i] = RecordStore.read(keys[i], binNames);
        }
        return records;
    }

    private static Record operate(WritePolicy policy, Key key, Operation[] operations) {
        List<Operation> ops = Arrays.asList(operations);
        boolean writes = ops.stream().anyMatch(op -> op.type != Operation.Type.READ);
        if (writes) {
            return RecordStore.write("operate", policy, key, ops);
        }
        List<String> names = new ArrayList<>();
        for (Operation op : ops) {
            if (op.binName == null) {
                return RecordStore.read(key, null);
            }
            names.add(op.binName);
        }
        return RecordStore.read(key, names.toArray(new String[0]));
    }
}
