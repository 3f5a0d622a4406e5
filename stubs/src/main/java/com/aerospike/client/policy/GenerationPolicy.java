// Stand-in for the Aerospike Java client class com.aerospike.client.policy.GenerationPolicy, kept in memory in this process.
package com.aerospike.client.policy;

public enum GenerationPolicy {
    /** No generation check. */
    NONE,
    /** Write only if the record's generation equals the policy's. */
    EXPECT_GEN_EQUAL,
    /** Write only if the policy's generation is greater than the record's. */
    EXPECT_GEN_GT
}
