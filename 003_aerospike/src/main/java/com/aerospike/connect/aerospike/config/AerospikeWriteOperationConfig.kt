/*
 * Holds write settings read from JSON config, checks them in validate, and turns them into an
 * Aerospike client WritePolicy. Absent keys fall back to these defaults: update existing records,
 * send no key, two retries and a zero total timeout.
 */
package com.aerospike.connect.aerospike.config

import com.aerospike.client.policy.RecordExistsAction
import com.aerospike.client.policy.WritePolicy
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize

data class AerospikeWriteOperationConfig(
    @JsonProperty("record-exists-action")
    @JsonDeserialize(using = RecordExistsActionDeserializer::class)
    val recordExistsAction: RecordExistsAction = RecordExistsAction.UPDATE,
    @JsonProperty("send-key")
    val sendKey: Boolean = false,
    @JsonProperty("max-retries")
    val maxRetries: Int = 2,
    @JsonProperty("total-timeout")
    val totalTimeout: Int = 0,
    @JsonProperty("ignore-error-codes")
    override val ignoreErrorCodes: Set<Int> = setOf()
): AerospikeOperationConfig {
    /**
     * Rejects negative retries or timeouts; zero passes for both.
     */
    override fun validate() {
        if (maxRetries < 0) {
            throw Exception("max retries should be >= 0")
        }
        if (totalTimeout < 0) {
            throw Exception("total timeout should be >= 0")
        }
    }

    /**
     * Builds a new policy on each call, and any field not set here keeps the WritePolicy
     * constructor's value.
     */
    override fun toWritePolicy(): WritePolicy {
        val policy = WritePolicy()
        policy.recordExistsAction = recordExistsAction
        policy.sendKey = sendKey
        policy.maxRetries = maxRetries
        policy.totalTimeout = totalTimeout
        return policy
    }
}
