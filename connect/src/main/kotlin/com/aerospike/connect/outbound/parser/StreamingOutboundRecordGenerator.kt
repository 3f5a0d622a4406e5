package com.aerospike.connect.outbound.parser

import com.aerospike.connect.handler.ContentHandler

/**
 * Builds an outbound record from the events of a streaming record parse.
 */
interface StreamingOutboundRecordGenerator : ContentHandler, OutboundRecordGenerator
