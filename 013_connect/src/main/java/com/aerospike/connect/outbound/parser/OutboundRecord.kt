/*
 * Common type for any parsed outbound record, which exposes only its metadata.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.Metadata

interface OutboundRecord {
    val metadata: Metadata
}
