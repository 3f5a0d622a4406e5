/*
 * Exception carrying the skipped record's key and request metadata. Both are null when it is built
 * with no arguments. Neither constructor passes a message or cause.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.data.Key
import com.aerospike.connect.outbound.server.RequestMetadata

class SkipRecordException: Exception {
    val key: Key?
    val requestMetadata: RequestMetadata?

    constructor(): super() {
        key = null
        requestMetadata = null
    }

    constructor(key: Key, requestMetadata: RequestMetadata): super() {
        this.key = key
        this.requestMetadata = requestMetadata
    }
}
