// Stand-in for the Aerospike Java client class com.aerospike.client.Host, kept in memory in this process.
package com.aerospike.client;

public final class Host {
    public final String name;
    public final String tlsName;
    public final int port;

    public Host(String name, String tlsName, int port) {
        this.name = name;
        this.tlsName = tlsName;
        this.port = port;
    }

    @Override
    public String toString() {
        return name + (tlsName != null ? ":" + tlsName : "") + ":" + port;
    }
}
