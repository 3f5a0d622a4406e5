// Stand-in for the Aerospike Java client class com.aerospike.client.async.EventPolicy, kept in memory in this process.
package com.aerospike.client.async;

public class EventPolicy {
    public int maxCommandsInProcess;
}
