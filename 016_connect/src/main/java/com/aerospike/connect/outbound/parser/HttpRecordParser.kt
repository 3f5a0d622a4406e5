/*
 * Record parser for the HTTP transport whose only addition is a version check: the first byte must
 * equal 1, or parsing stops with UnsupportedMessageFormatException.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.handler.ContentHandler
import com.google.inject.assistedinject.Assisted

import java.io.InputStream

import javax.inject.Inject

class HttpRecordParser @Inject constructor(
    @Assisted inputStream: InputStream,
    @Assisted handler: ContentHandler
) : RecordParser(inputStream, handler) {
    override fun parseProtocolVersion(input: InputStream) = parseHttpVersion(input)

    companion object {
        private const val HTTP_WIRE_PROTOCOL_VERSION: Byte = 1

        fun parseHttpVersion(input: InputStream) {
            // read() returns -1 at end of stream, which never equals 1, so an empty stream is
            // rejected too.
            val version = input.read()
            if (version != HTTP_WIRE_PROTOCOL_VERSION.toInt()) {
                throw UnsupportedMessageFormatException(
                    "unsupported XDR HTTP wire protocol version - " +
                            "expected: $HTTP_WIRE_PROTOCOL_VERSION, actual: $version"
                )
            }
        }
    }
}
