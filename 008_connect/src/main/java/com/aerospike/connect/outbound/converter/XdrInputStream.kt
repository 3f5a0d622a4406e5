package com.aerospike.connect.outbound.converter

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.handler.ContentHandler
import com.aerospike.connect.handler.NonStreamingContentHandler
import com.aerospike.connect.outbound.parser.RecordParser
import com.aerospike.connect.outbound.parser.RecordParserFactory
import java.io.InputStream

/**
 * Holder of input stream, tied to metadata and parser factory producing parser to be run over input stream.
 */
data class XdrInputStream(
    val inputStream: InputStream,
    val recordMetadata: XdrRecordMetadata,
    val recordParserFactory: RecordParserFactory
) {

    /**
     * Rewinds and builds a fresh parser, so the handler always sees the stream from its start.
     */
    fun invokeHandler(handler: ContentHandler) = newRecordParser().parse(handler)

    fun invokeHandler(handler: NonStreamingContentHandler) {
        val recordParser = newRecordParser()
        // Consume the protocol version before handing the rest of the stream to the handler.
        recordParser.parseProtocolVersion(inputStream)
        handler.parse(inputStream, recordMetadata)
    }

    /**
     * Resets the stream so every invocation parses from the beginning; the stream must support
     * reset or this throws.
     */
    private fun newRecordParser(): RecordParser {
        inputStream.reset()
        return recordParserFactory.create(inputStream)
    }
}
