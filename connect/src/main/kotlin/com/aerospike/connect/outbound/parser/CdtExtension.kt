package com.aerospike.connect.outbound.parser

/**
 * The msgpack extension that opens an Aerospike list or map; its type is the list or map order.
 */
class CdtExtension(val type: Byte)
