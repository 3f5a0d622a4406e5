/*
 * Settings picked when an operation has type delete: a durable-delete flag, a retry count that
 * defaults to 2 and a total timeout that defaults to 0.
 */
package com.aerospike.connect.inbound.aerospike.config

import com.fasterxml.jackson.annotation.JsonProperty

data class AerospikeDeleteOperationConfig(
    @JsonProperty("durable-delete")
    val durableDelete: Boolean = false,

    @JsonProperty("max-retries")
    val maxRetries: Int = 2,

    @JsonProperty("total-timeout")
    val totalTimeout: Int = 0
) : AerospikeOperationConfig {

    /**
     * Only negative values are rejected, so zero retries and a zero timeout pass.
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
