/*
 * A content handler that hands back the record built from its callbacks through get().
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.handler.ContentHandler

interface StreamingRecordParser: ContentHandler {
    fun get(): OutboundRecord
}
