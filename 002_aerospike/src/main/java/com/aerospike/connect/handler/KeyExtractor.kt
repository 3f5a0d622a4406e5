package com.aerospike.connect.handler

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.XdrRecordMetadata

/**
 * Utility that gets the key from a record and nothing else.
 */
internal class KeyExtractor : NoopHandler() {

    /**
     * Key of the last record started or deleted; reading it before either throws.
     */
    lateinit var key: Key
        private set

    override fun recordStart(xdrRecordMetadata: XdrRecordMetadata) {
        key = xdrRecordMetadata.key
    }

    override fun recordDelete(xdrRecordMetadata: XdrRecordMetadata) {
        key = xdrRecordMetadata.key
    }
}
