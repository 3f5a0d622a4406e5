/*
 * Shared base for the HTTP and TCP XDR proxy parsers: subclasses supply the protocol-version step,
 * and this class passes every bin value on as raw bytes without decoding it by particle type.
 */
package com.aerospike.connect.xdr.proxy.parser

import com.aerospike.connect.data.ParticleType
import com.aerospike.connect.handler.ContentHandler
import com.aerospike.connect.handler.ContentHandlerException
import com.aerospike.connect.outbound.parser.ParseException
import com.aerospike.connect.outbound.parser.RecordParser
import java.io.IOException
import java.io.InputStream
import mu.KLogger
import mu.KotlinLogging

abstract class XdrProxyRecordParser(
    inputStream: InputStream,
    handler: ContentHandler,
) : RecordParser(inputStream, handler) {

    @Throws(IOException::class, ParseException::class, ContentHandlerException::class)
    override fun parseBinValue(
        name: String,
        type: ParticleType,
        size: Int,
    ) {
        // The size bytes are read through readBytesToBuffer, and the particle type goes to blobBin
        // unchanged alongside them.
        val bytesValue = readBytesToBuffer(size)

        handler.blobBin(
            name,
            type,
            bytesValue,
        )
        // Logged only after blobBin returns, so a bin whose handler throws produces no debug line.
        log.debug(
            "parsed bin '{}'",
            name,
        )
    }

    companion object {
        private val log: KLogger = KotlinLogging.logger {}
    }
}
