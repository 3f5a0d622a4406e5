/*
 * Signals that a record should be skipped, carrying its key, optional request metadata, and
 * whether the skip counts as a success.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.data.Key
import com.aerospike.connect.outbound.server.RequestMetadata

public class SkipRecordException : Exception {
    /**
     * Leaves key and metadata null and treats the skip as unsuccessful.
     */
    public constructor() {
        key = null
        requestMetadata = null
        considerSuccessful = false
    }

    public constructor(key: Key, requestMetadata: RequestMetadata?, considerSuccessful: Boolean = false) {
        this.key = key
        this.requestMetadata = requestMetadata
        this.considerSuccessful = considerSuccessful
    }

    public val key: Key?

    val requestMetadata: RequestMetadata?

    public val considerSuccessful: Boolean
}
