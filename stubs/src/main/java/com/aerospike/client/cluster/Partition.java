// Stand-in for the Aerospike Java client class com.aerospike.client.cluster.Partition, kept in memory in this process.
// Every partition lives on the single in-memory node.
package com.aerospike.client.cluster;

import com.aerospike.client.Key;
import com.aerospike.client.command.Buffer;
import com.aerospike.client.policy.Policy;

public final class Partition {
    private static final int PARTITIONS = 4096;

    private final String namespace;
    private final int partitionId;

    private Partition(String namespace, int partitionId) {
        this.namespace = namespace;
        this.partitionId = partitionId;
    }

    public static Partition write(Cluster cluster, Policy policy, Key key) {
        return new Partition(key.namespace, (Buffer.littleBytesToInt(key.digest, 0) & 0x7fffffff) % PARTITIONS);
    }

    public Node getNodeWrite(Cluster cluster) {
        return cluster.getRandomNode();
    }

    public void prepareRetryWrite(boolean timeout) {
        // one node: a retry goes to the same node
    }

    @Override
    public String toString() {
        return namespace + ":" + partitionId;
    }
}
