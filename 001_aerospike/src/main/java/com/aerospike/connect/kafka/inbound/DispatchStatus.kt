/*
 * Outcome of dispatching one sink record.
 */
package com.aerospike.connect.kafka.inbound

enum class DispatchStatus {
    SUCCESS, FAILED
}
