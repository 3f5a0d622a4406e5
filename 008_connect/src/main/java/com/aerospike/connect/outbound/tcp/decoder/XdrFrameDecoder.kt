/*
 * Cuts an incoming byte stream into frames with Netty's length-field decoder, reading a six-byte
 * length at offset 2 and rejecting frames over 128 MB. The overridden lookup ignores the byte
 * order Netty passes in and always reads the bytes most significant first through the companion
 * helper. With no length adjustment, each frame spans the length value plus the 8 header bytes.
 */
package com.aerospike.connect.outbound.tcp.decoder

import io.netty.buffer.ByteBuf
import io.netty.handler.codec.LengthFieldBasedFrameDecoder
import java.nio.ByteOrder
import mu.KotlinLogging

class XdrFrameDecoder : LengthFieldBasedFrameDecoder(
    maxXdrRecordSize, lengthFieldOffset, lengthFieldLength
) {

    // bytes 2-7 contain the size
    override fun getUnadjustedFrameLength(buf: ByteBuf, offset: Int, length: Int, order: ByteOrder): Long {
        log.trace { "length=${length}, offset=${offset}, order=${order}" }
        val size = unadjustedFrameLength(buf, offset, length)
        log.trace { "size of xdr payload is $size" }
        return size
    }

    companion object {
        private val log = KotlinLogging.logger {}

        // bytes 2-7 contain the size
        const val lengthFieldOffset = 2

        // bytes 2-7 contain the length
        const val lengthFieldLength = 6

        // 128mb limit
        const val maxXdrRecordSize = 128 * 1024 * 1024

        // big endian: each byte shifts the accumulated value left by 8 bits
        internal fun unadjustedFrameLength(buf: ByteBuf, offset: Int, length: Int): Long {
            var frameLength: Long = 0
            val end = offset + length
            var i = offset
            while (i < end) {
                frameLength = frameLength shl 8
                // Masking with 0xff stops sign extension, so the bytes 00 00 00 00 01 02 give 258.
                frameLength = frameLength or (buf.getByte(i).toInt() and 0xff).toLong()
                i++
            }
            return frameLength
        }
    }
}
