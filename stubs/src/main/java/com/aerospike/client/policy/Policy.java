// Stand-in for the Aerospike Java client class com.aerospike.client.policy.Policy, kept in memory in this process.
package com.aerospike.client.policy;

public class Policy {
    public int socketTimeout = 30000;
    public int totalTimeout = 1000;
    public int maxRetries = 2;
    public boolean sendKey;
    public boolean failOnFilteredOut;
}
