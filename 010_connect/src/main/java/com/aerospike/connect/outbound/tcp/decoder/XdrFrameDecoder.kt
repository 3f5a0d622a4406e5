/*
 * Splits the inbound XDR byte stream into frames, taking each frame's length from a 6-byte
 * big-endian field at offset 2. Each length read is recorded in a "record-size" histogram. With no
 * length adjustment, the Netty base class treats a frame as 8 header bytes plus that length, and
 * rejects frames over 128 MiB.
 */
package com.aerospike.connect.outbound.tcp.decoder

import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.codahale.metrics.Histogram
import io.netty.buffer.ByteBuf
import io.netty.handler.codec.LengthFieldBasedFrameDecoder
import java.nio.ByteOrder
import javax.inject.Inject
import mu.KotlinLogging

/**
 * Decode incoming XDR data.
 */
internal class XdrFrameDecoder @Inject constructor(
    metricRegistry: AerospikeMetricRegistry,
) : LengthFieldBasedFrameDecoder(maxXdrRecordSize, lengthFieldOffset, lengthFieldLength) {
    companion object {
        const val lengthFieldOffset = 2 // offset to the top of record size
        const val lengthFieldLength = 6 // # of bytes in the length field

        const val maxXdrRecordSize = 128 * 1024 * 1024 // 128MiB

        private val log = KotlinLogging.logger(XdrFrameDecoderCompanionLogClosure)

        /**
         * Reads unsigned bytes most-significant first; e.g. 00 00 00 00 01 00 gives 256. Six bytes
         * reach at most 2^48-1, so the Long cannot overflow.
         */
        internal fun unadjustedFrameLength(buf: ByteBuf, offset: Int, length: Int): Long {
            var size: Long = 0

            for (i in offset until offset + length) {
                size = size shl 8
                size = size or (buf.getByte(i).toInt() and 0xFF).toLong()
            }

            return size
        }
    }

    private val recordSize: Histogram = metricRegistry.histogram("record-size")

    /**
     * The byte order argument is ignored, so the field is always read big-endian.
     */
    override fun getUnadjustedFrameLength(buf: ByteBuf, offset: Int, length: Int, order: ByteOrder): Long {
        log.trace { "length=$length, offset=$offset, order=$order" }

        val size = unadjustedFrameLength(buf, offset, length)
        log.trace { "size of data is $size" }

        recordSize.update(size) // register size of record

        return size
    }
}
