package com.aerospike.connect.outbound.transformer

import com.aerospike.connect.handler.ContentHandler

/**
 * Interface for a [ContentHandler] that can be used to process a record and generate corresponding metadata.
 * This is targeted towards producers working with streaming data formats. It might be desirable to capture
 * some information from a record, in the generator, so it can be included in the metadata.
 * Example - Destination might require a uuid (generated per record) which would be constructed using
 * fields from the record.
 *
 * Note: All implementations of this class should have a thread safe implementation, as the same instance
 * will be shared across threads.
 */
interface StreamingOutboundMetadataGenerator : OutboundMetadataGenerator, ContentHandler
