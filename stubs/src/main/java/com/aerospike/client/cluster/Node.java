// Stand-in for the Aerospike Java client class com.aerospike.client.cluster.Node, kept in memory in this process.
// The one node of the in-memory server.
package com.aerospike.client.cluster;

import com.aerospike.client.Host;

public final class Node {
    private final String name;
    private final Host host;

    public Node(String name, Host host) {
        this.name = name;
        this.host = host;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + " " + host;
    }
}
