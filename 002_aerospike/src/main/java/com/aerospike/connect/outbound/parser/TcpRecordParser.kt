/*
 * Parses records from a TCP input stream using RecordParser, but reads no protocol version.
 */
package com.aerospike.connect.outbound.parser

import com.google.inject.assistedinject.Assisted
import java.io.InputStream
import javax.inject.Inject

class TcpRecordParser @Inject constructor (@Assisted inputStream: InputStream) :
    RecordParser(inputStream) {

    /**
     * Reads nothing, so the stream position stays unchanged.
     */
    override fun parseProtocolVersion(input: InputStream) {
        // ignore.
    }
}
