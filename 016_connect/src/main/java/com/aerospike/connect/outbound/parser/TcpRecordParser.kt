/*
 * Guice-built record parser for TCP input that reads no protocol version.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.handler.ContentHandler
import com.google.inject.assistedinject.Assisted
import java.io.InputStream
import javax.inject.Inject

class TcpRecordParser @Inject constructor(
    @Assisted inputStream: InputStream,
    @Assisted handler: ContentHandler
) : RecordParser(inputStream, handler) {
    /**
     * Does nothing and consumes no bytes from the stream.
     */
    override fun parseProtocolVersion(input: InputStream) = Unit
}
