/*
 * Settings picked when an operation has type write: the action taken when the record already
 * exists, which a custom deserializer reads and which defaults to UPDATE, whether to send the key,
 * and the retry and timeout limits.
 */
package com.aerospike.connect.inbound.aerospike.config

import com.aerospike.client.policy.RecordExistsAction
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
    val totalTimeout: Int = 0
) : AerospikeOperationConfig {

    /**
     * Same bounds as delete: negative values fail and zero passes.
     */
    override fun validate() {
        if (this.maxRetries < 0) {
            throw Exception("max retries should be >= 0")
        }
        if (this.totalTimeout < 0) {
            throw Exception("total timeout should be >= 0")
        }
    }
}
