// Stand-in for the Aerospike Java client class com.aerospike.client.cluster.Cluster, kept in memory in this process.
// A cluster of one node: the in-memory server of this process (com.aerospike.client.server.RecordStore).
package com.aerospike.client.cluster;

import com.aerospike.client.Host;

public final class Cluster {
    private final Node node;

    public Cluster(Host[] hosts) {
        Host seed = hosts != null && hosts.length > 0 ? hosts[0] : new Host("localhost", null, 3000);
        this.node = new Node("in-memory", seed);
    }

    /**
     * Always this node; clients pick randomly.
     */
    public Node getRandomNode() {
        return node;
    }

    @Override
    public String toString() {
        return "Cluster[" + node + "]";
    }
}
