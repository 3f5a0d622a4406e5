package com.aerospike.connect.outbound.parser

import com.aerospike.connect.handler.ContentHandler
import java.io.InputStream

interface RecordParserFactory {
    fun create(input: InputStream, handler: ContentHandler) : RecordParser
}
