/*
 * Keeps the key from the most recent record start or delete callback; reading key before either
 * callback has run throws.
 */
package com.aerospike.connect.handler

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.Metadata

class KeyExtractor: NoopHandler() {
    lateinit var key: Key
        private set

    override fun recordStart(key: Key, meta: Metadata, nBins: Int) {
        this.key = key
    }

    override fun recordDelete(key: Key, durableDelete: Boolean) {
        this.key = key
    }
}
