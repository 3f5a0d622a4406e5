/*
 * Holds one received frame together with the channel context, ack writer, sequence index, input
 * stream and byte length needed to process and acknowledge it.
 */
package com.aerospike.connect.outbound.tcp.pipeline

import com.aerospike.connect.outbound.tcp.logName

import io.netty.channel.ChannelHandlerContext

import java.io.InputStream

import mu.KotlinLogging

class XdrRecord(
    val ctx: ChannelHandlerContext,
    val ackWriter: XdrAckWriter,
    val index: Long,
    val input: InputStream,
    val requestContentLength: Int
) {
    /**
     * Closing the stream also releases the frame's buffer; failures are only logged, so close
     * never throws.
     */
    fun close() {
        try {
            input.close()
        } catch (e: Exception) {
            log.debug { "${this.logName()} failed to close input stream: exception:${e.cause?.message ?: e.message}" }
        }
    }

    /**
     * Yields the channel's log name followed by the index, for example "… record-id:3".
     */
    fun logName(): String {
        return "${ctx.logName()} record-id:$index"
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }

}
