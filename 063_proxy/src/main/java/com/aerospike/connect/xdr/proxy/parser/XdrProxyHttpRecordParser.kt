/*
 * HTTP variant of the XDR proxy parser, built by RecordParserFactory in HTTP mode; its
 * protocol-version step hands the input to HttpRecordParser.parseHttpVersion.
 */
package com.aerospike.connect.xdr.proxy.parser

import com.aerospike.connect.handler.ContentHandler
import com.aerospike.connect.outbound.parser.HttpRecordParser
import com.google.inject.assistedinject.Assisted
import java.io.InputStream
import javax.inject.Inject

class XdrProxyHttpRecordParser @Inject constructor(
    @Assisted inputStream: InputStream,
    @Assisted handler: ContentHandler,
) : XdrProxyRecordParser(inputStream, handler) {

    override fun parseProtocolVersion(input: InputStream) {
        HttpRecordParser.parseHttpVersion(input)
    }
}
