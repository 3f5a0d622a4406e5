/*
 * Holds delete settings bound from hyphenated JSON keys and turns them into an Aerospike client
 * WritePolicy. validate rejects negative retries or timeout, but toWritePolicy does no checks of
 * its own and copies the fields as given, so bad values reach the policy unless validate ran
 * first.
 */
package com.aerospike.connect.aerospike.config

import com.aerospike.client.policy.WritePolicy
import com.fasterxml.jackson.annotation.JsonProperty

data class AerospikeDeleteOperationConfig(
        @JsonProperty("durable-delete") val durableDelete: Boolean = false,
        @JsonProperty("max-retries") val maxRetries: Int = 2,
        @JsonProperty("total-timeout") val totalTimeout: Int = 0,
        @JsonProperty("ignore-error-codes") override val ignoreErrorCodes: Set<Int> = emptySet()
): AerospikeOperationConfig {
    override fun validate() {
        // Zero passes both checks; only negative values throw.
        if (maxRetries < 0) {
            throw Exception("max retries should be >= 0")
        }

        if (totalTimeout < 0) {
            throw Exception("total timeout should be >= 0")
        }
    }

    override fun toWritePolicy(): WritePolicy {
        val policy = WritePolicy()

        policy.durableDelete = durableDelete
        policy.maxRetries = maxRetries
        policy.totalTimeout = totalTimeout

        return policy
    }
}
