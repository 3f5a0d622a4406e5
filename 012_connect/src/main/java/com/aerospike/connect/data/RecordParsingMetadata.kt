package com.aerospike.connect.data

import com.aerospike.connect.outbound.parser.Header

/**
 * A class holding the payload size, header and key of a parsed record
 */
data class RecordParsingMetadata(
    val payloadSize: Long,
    val header: Header,
    val key: Key
)
