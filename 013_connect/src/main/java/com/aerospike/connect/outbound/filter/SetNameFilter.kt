/*
 * Keeps a record only when its key's set name is in the configured include set; request metadata
 * plays no part.
 */
package com.aerospike.connect.outbound.filter

import com.aerospike.connect.data.Key
import com.aerospike.connect.outbound.server.RequestMetadata

import jakarta.inject.Inject

class SetNameFilter @Inject constructor(

    private val setNameFilterConfig: SetNameFilterConfig
) : RecordFilter {

    override fun retain(key: Key, requestMetadata: RequestMetadata): Boolean {

        // A key without a set is looked up as the empty string.
        val set = key.set ?: ""

        return setNameFilterConfig.include.contains(set)
    }
}
