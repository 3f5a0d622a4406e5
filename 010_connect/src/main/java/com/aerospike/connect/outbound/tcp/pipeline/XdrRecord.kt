/*
 * Carries one inbound frame through processing. It holds the channel context and ack writer needed
 * to answer the frame, the frame's index and a stream over its bytes. close stops the response
 * timer started on receipt. closeInputStream closes the stream separately, logging failures and
 * swallowing them.
 */
package com.aerospike.connect.outbound.tcp.pipeline

import com.aerospike.connect.outbound.tcp.logName
import com.codahale.metrics.Timer
import io.netty.channel.ChannelHandlerContext
import java.io.InputStream
import mu.KLogger
import mu.KotlinLogging

class XdrRecord(
    val ctx: ChannelHandlerContext,
    val ackWriter: XdrAckWriter,
    val index: Long,
    val input: InputStream,
    private val timer: Timer.Context,
) {
    fun close() {
        timer.stop()
    }
    fun closeInputStream() {
        try {
            input.close()
        } catch (e: Exception) {
            log.debug { "${logName()} failed to close input stream: exception:${e.cause?.message ?: e.message}" }
        }
    }

    fun logName() = "${ctx.logName()} record-id:$index"

    companion object {
        private val log: KLogger = KotlinLogging.logger {}
    }
}
