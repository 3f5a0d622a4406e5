/*
 * Keeps only the key of the most recently started or deleted record, and reading key before either
 * call throws.
 */
package com.aerospike.connect.handler

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.Metadata

class KeyExtractor: NoopHandler() {

    lateinit var key: Key
        private set

    override fun recordStart(metadata: Metadata) {
        this.key = metadata.key
    }

    override fun recordDelete(metadata: Metadata) {
        this.key = metadata.key
    }
}
