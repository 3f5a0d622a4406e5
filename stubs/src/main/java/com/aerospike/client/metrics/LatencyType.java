// Stand-in for the Aerospike Java client class com.aerospike.client.metrics.LatencyType, kept in memory in this process.
package com.aerospike.client.metrics;

public enum LatencyType {
    WRITE
}
