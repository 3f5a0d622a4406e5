/*
 * TCP variant of the XDR proxy parser, created by RecordParserFactory when the module's http flag
 * is false; its protocol-version step reads nothing from the input.
 */
package com.aerospike.connect.xdr.proxy.parser

import com.aerospike.connect.handler.ContentHandler
import com.google.inject.assistedinject.Assisted
import java.io.InputStream
import javax.inject.Inject

class XdrProxyTcpRecordParser @Inject constructor(
    @Assisted inputStream: InputStream,
    @Assisted handler: ContentHandler,
) : XdrProxyRecordParser(inputStream, handler) {

    override fun parseProtocolVersion(input: InputStream) {
        // tcp protocol has no version prefix
    }
}
