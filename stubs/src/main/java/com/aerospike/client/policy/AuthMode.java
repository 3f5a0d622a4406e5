// Stand-in for the Aerospike Java client class com.aerospike.client.policy.AuthMode, kept in memory in this process.
package com.aerospike.client.policy;

public enum AuthMode {
    INTERNAL, EXTERNAL, EXTERNAL_INSECURE, PKI
}
