/*
 * Splits the inbound byte stream into frames using a 6-byte length field that starts 2 bytes into
 * each frame. The length is read as big-endian and unsigned. Each length read is also recorded in
 * the record-size histogram.
 */
package com.aerospike.connect.outbound.tcp.decoder

import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.codahale.metrics.Histogram

import io.netty.buffer.ByteBuf
import io.netty.handler.codec.LengthFieldBasedFrameDecoder

import java.nio.ByteOrder

import javax.inject.Inject

import mu.KotlinLogging

class XdrFrameDecoder @Inject constructor(
    metricRegistry: AerospikeMetricRegistry
) : LengthFieldBasedFrameDecoder(maxXdrRecordSize, lengthFieldOffset, lengthFieldLength) {

    private val recordSize: Histogram = metricRegistry.histogram("record-size")

    /**
     * The order argument is ignored, and the field is always decoded big-endian.
     */
    override fun getUnadjustedFrameLength(buf: ByteBuf, offset: Int, length: Int, order: ByteOrder): Long {
        log.trace(XdrFrameDecoderGetUnadjustedFrameLengthClosure(length, offset, order))
        val size = unadjustedFrameLength(buf, offset, length)
        log.trace { "size of data is $size" }
        recordSize.update(size)
        return size
    }

    companion object {
        private val log = KotlinLogging.logger(XdrFrameDecoderCompanionLogClosure)
        const val lengthFieldOffset = 2
        const val lengthFieldLength = 6

        /**
         * This is 134,217,728 bytes. With zero length adjustment, Netty compares size + 8 header
         * bytes against it and rejects larger frames.
         */
        const val maxXdrRecordSize = 128 * 1024 * 1024

        internal fun unadjustedFrameLength(buf: ByteBuf, offset: Int, length: Int): Long {
            // Reads the length field as a big-endian unsigned value.
            var size: Long = 0
            for (i in offset until offset + length) {
                // Masking with 0xFF stops negative bytes from sign-extending. For example, bytes
                // 00 00 00 00 01 02 give 0x0102 = 258.
                size = size.shl(8) or (0xFF and buf.getByte(i).toInt()).toLong()
            }
            return size
        }
    }
}
