package com.aerospike.connect.outbound.filter

import com.aerospike.connect.data.Key
import com.aerospike.connect.outbound.server.RequestMetadata

/**
 * Implementations are chosen from the FilterConfig type in FilterGuiceModule.
 */
interface RecordFilter {

    /**
     * Return true if the given Key object (with requestMetadata) should be forwarded to the client.
     * False otherwise.
     */
    fun retain(key: Key, requestMetadata: RequestMetadata): Boolean
}
