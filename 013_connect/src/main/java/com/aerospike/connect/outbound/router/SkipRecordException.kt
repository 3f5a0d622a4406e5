/*
 * Signals a skipped record; key holds its key, or null when built without one.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.data.Key

class SkipRecordException : Exception {
    val key: Key?

    constructor() {
        this.key = null
    }

    constructor(key: Key) {
        this.key = key
    }
}
