// Stand-in for the Aerospike Java client class com.aerospike.client.policy.BatchPolicy, kept in memory in this process.
package com.aerospike.client.policy;

public class BatchPolicy extends Policy {
}
