/*
 * Checks the one version byte that opens an XDR HTTP wire-protocol message, standing in for
 * RecordParser's protocol-version step; the parser gets its input stream through assisted
 * injection.
 */
package com.aerospike.connect.outbound.parser

import com.google.inject.assistedinject.Assisted
import jakarta.inject.Inject
import java.io.IOException
import java.io.InputStream

class HttpRecordParser
@Inject
constructor(
    @Assisted inputStream: InputStream
) : RecordParser(inputStream) {

    @Throws(IOException::class, UnsupportedMessageFormatException::class)
    override fun parseProtocolVersion(input: InputStream) {
        parseHttpVersion(input)
    }

    companion object {
        const val HTTP_WIRE_PROTOCOL_VERSION = 1.toByte()

        @Throws(IOException::class, UnsupportedMessageFormatException::class)
        fun parseHttpVersion(input: InputStream) {
            // read() gives one byte as 0..255, or -1 at end of stream, and -1 fails the check just
            // as a wrong version does.
            val version = input.read()
            // The version byte is compared as an Int, so only the value 1 is accepted.
            if (version != HTTP_WIRE_PROTOCOL_VERSION.toInt()) {
                throw UnsupportedMessageFormatException(
                    "unsupported XDR HTTP wire protocol version - expected: $HTTP_WIRE_PROTOCOL_VERSION, " +
                        "actual: $version"
                )
            }
        }
    }
}
