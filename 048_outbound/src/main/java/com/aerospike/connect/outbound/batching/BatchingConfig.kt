/*
 * Holds batching limits bound from JSON keys such as max-bytes, with defaults that leave batch
 * size and record count effectively unbounded and set an 8000 ms interval. validate must be called
 * to check them, since construction accepts any values.
 */
package com.aerospike.connect.outbound.batching

import com.aerospike.connect.logging.KLogger
import com.aerospike.connect.logging.KotlinLogging
import com.fasterxml.jackson.annotation.JsonProperty

data class BatchingConfig (
    @JsonProperty("max-bytes")
    val maxBatchSizeInBytes: Long = Long.MAX_VALUE,

    @JsonProperty("max-records")
    val maxRecordsInBatch: Int = Int.MAX_VALUE,

    @JsonProperty("batch-interval")
    val batchIntervalMillis: Int = 8000,

    val enabled: Boolean = true
) {
    companion object {
        private val log: KLogger = KotlinLogging.logger {}
    }

    /**
     * Each require throws IllegalArgumentException with its message, checked in order bytes,
     * records, interval, so only the first failing limit is reported.
     */
    fun validate() {
        require(maxBatchSizeInBytes > 0) { "max-bytes should be a positive integer" }
        require(maxRecordsInBatch > 0) { "max-records should be a positive integer" }
        require(batchIntervalMillis > 0) { "batch-interval should be a positive integer" }
        // XDR has a timeout of 10 seconds for a packet, so warn when the interval leaves
        // less than half a second for formatting, dispatch and the ACK
        if (batchIntervalMillis > 9500)
        {
            // This only logs, so an interval of 9600 still passes validation.
            log.warn {
                "the batch may fail as the batch-interval is set to $batchIntervalMillis and XDR's 'non-configurable' " +
                    "timeout is 10 seconds. " +
                    "Invoking the custom batch formatter, actual dispatch to the destination and ACK back to XDR happen " +
                    "after this interval which may take more time and end up failing the entire batch"
            }
        }
    }
}
