package com.aerospike.connect.outbound.parser

import com.aerospike.connect.handler.NonStreamingContentHandler

/**
 * Builds an outbound record from a whole record's bytes.
 */
interface NonStreamingOutboundRecordGenerator : NonStreamingContentHandler, OutboundRecordGenerator
