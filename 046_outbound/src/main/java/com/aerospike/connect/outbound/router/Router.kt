/*
 * Maps a record key and request metadata to outbound routes; may signal skipping via
 * SkipRecordException.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.data.Key
import com.aerospike.connect.outbound.routing.OutboundRoute
import com.aerospike.connect.outbound.server.RequestMetadata

interface Router {
    @Throws(SkipRecordException::class)
    fun route(key: Key, requestMetadata: RequestMetadata): Array<out OutboundRoute<*>>
}
