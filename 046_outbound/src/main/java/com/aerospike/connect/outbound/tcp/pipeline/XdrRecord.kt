/*
 * Holds one decoded XDR frame together with its channel context, ack writer, sequence index, body
 * stream and byte length. `close` drains whatever is left of the stream and then closes it. Any
 * exception during this is logged at debug level rather than thrown.
 */
package com.aerospike.connect.outbound.tcp.pipeline

import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.outbound.tcp.logName
import io.netty.channel.ChannelHandlerContext

import java.io.InputStream

import kotlin.io.use

class XdrRecord(
    val ctx: ChannelHandlerContext,
    val ackWriter: XdrAckWriter,
    val index: Long,
    val input: InputStream,
    val requestContentLength: Int
) {

    companion object {
        private val log = KotlinLogging.logger {}
    }


    fun close() {
        try {
            // Skips the bytes still available and then closes the stream through `use`, even when
            // the skip throws.
            input.use { it.skip(it.available().toLong())}
        } catch (e:Exception)
        {
            log.debug { "${this.logName()} failed to close input stream: exception:${e.cause?.message ?: e.message}" }
        }
    }

    fun logName() = "${ctx.logName()} record-id:$index"
}
