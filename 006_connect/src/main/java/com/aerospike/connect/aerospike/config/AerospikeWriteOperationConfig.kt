/*
 * Holds the write settings read from JSON by Jackson, with record-exists-action parsed by
 * RecordExistsActionDeserializer. validate checks their ranges, and toWritePolicy builds a new
 * Aerospike WritePolicy on each call, where unset timeouts fall back to the caller's global
 * values.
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
    val totalTimeout: Int? = null,

    @JsonProperty("ignore-error-codes")
    override val ignoreErrorCodes: Set<Int> = emptySet(),
) : AerospikeOperationConfig {

    override fun validate() {
        if (maxRetries < 0) {
            throw Exception("max retries should be >= 0")
        }
        // A null total-timeout passes, since toWritePolicy then uses the global value.
        if (totalTimeout != null && totalTimeout < 0) {
            throw Exception("total-timeout should be null or >= 0")
        }
    }

    override fun toWritePolicy(
        globalSocketTimeout: Int,
        globalTotalTimeout: Int,
    ): WritePolicy = WritePolicy().also { policy ->
        policy.recordExistsAction = recordExistsAction
        policy.sendKey = sendKey
        policy.maxRetries = maxRetries
        // The socket timeout comes only from the global setting, because this config has no field
        // for it.
        policy.socketTimeout = globalSocketTimeout
        // A null total-timeout with a global 1000 gives 1000, while an explicit 0 stays 0.
        policy.totalTimeout = totalTimeout ?: globalTotalTimeout
    }
}
