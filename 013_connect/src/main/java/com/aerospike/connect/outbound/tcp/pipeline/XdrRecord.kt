package com.aerospike.connect.outbound.tcp.pipeline

import com.aerospike.connect.outbound.tcp.logName
import com.codahale.metrics.Timer
import io.netty.channel.ChannelHandlerContext
import java.io.InputStream
import mu.KotlinLogging

/**
 * Wrapper for an XDR record.
 *
 * @constructor
 * @param ctx channel handler context
 * @param ackWriter writer for the record acknowledgements
 * @param index index for the record
 * @param input input stream of the record
 * @param timer duration/latency meter.
 * The timer is stopped when [close] is called.
 */
class XdrRecord(
    val ctx: ChannelHandlerContext,
    val ackWriter: XdrAckWriter,
    val index: Long,
    val input: InputStream,
    private val timer: Timer.Context
) {
    /**
     * Mark an XDR record complete by stopping its timer.
     */
    fun close() {
        timer.stop()
    }

    /**
     * Closes the [input] stream for the record.
     */
    fun closeInputStream() {
        // Failures are only logged, so this never throws to the caller.
        try {
            input.close()
        } catch (e: Exception) {
            // Uses the wrapped cause's message when there is one, otherwise the exception's own.
            log.debug {
                "${logName()} failed to close input stream: exception:${
                    e.cause?.message ?: e.message
                }"
            }
        }
    }

    /**
     * Get a tag for logging about this XDR record.
     * The tag is made up of the channel log name and record index.
     */
    fun logName(): String {
        // For example, record index 3 gives "<channel log name> record-id:3".
        return "${ctx.logName()} record-id:$index"
    }

    companion object {
        private val log = KotlinLogging.logger { }
    }
}
