package com.aerospike.connect.outbound.router

import com.aerospike.connect.data.Key

// Signals that a record should be skipped instead of routed.
class SkipRecordException : java.lang.Exception {
    /**
     * Null when the exception was raised without a specific record.
     */
    val key: Key?

    constructor() {
        key = null
    }

    constructor(key: Key) : super() {
        this.key = key
    }
}
