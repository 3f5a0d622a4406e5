/*
 * Throttles inbound reads on a Netty channel so that records read but not yet answered by an
 * outbound write stay under a limit. Auto-read is switched off at registration. Reads then happen
 * only when triggerRead requests one: on activation, after each read batch and after each write.
 * Each inbound message raises the count and each outbound write lowers it. A user event can change
 * the limit while the channel runs.
 */
package com.aerospike.connect.outbound.tcp.pipeline

import com.aerospike.connect.outbound.tcp.logName
import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelPromise
import com.aerospike.connect.logging.KotlinLogging

class RecordsRateControllerHandler(private var maxConcurrentRecords: Int = 1024) : ChannelDuplexHandler() {
    /**
     * Count of records read but not yet written back; it changes only in this handler's event
     * callbacks.
     */
    private var inProgressRecords = 0

    override fun channelRegistered(ctx: ChannelHandlerContext) {
        // With auto-read left on, Netty would keep reading whatever the count is, so the limit
        // would have no effect.
        ctx.channel().config().setAutoRead(false)
        super.channelRegistered(ctx)
    }

    override fun channelActive(ctx: ChannelHandlerContext) {
        log.trace { "${logName(ctx)} channel activated" }
        triggerRead(ctx)
        super.channelActive(ctx)
    }

    override fun channelInactive(ctx: ChannelHandlerContext) {
        log.debug { "${logName(ctx)} channel closed" }
        super.channelInactive(ctx)
    }

    override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
        incInProcessRecords()
        super.channelRead(ctx, msg)
    }

    private fun incInProcessRecords() {
        inProgressRecords++
        log.trace { "in-progress:$inProgressRecords" }
    }

    override fun channelReadComplete(ctx: ChannelHandlerContext) {
        log.trace { "${logName(ctx)} read complete" }
        triggerRead(ctx)
        super.channelReadComplete(ctx)
    }

    override fun write(ctx: ChannelHandlerContext, msg: Any, promise: ChannelPromise) {
        decInProcessRecords(ctx)
        super.write(ctx, msg, promise)
    }

    private fun decInProcessRecords(ctx: ChannelHandlerContext) {
        inProgressRecords--
        log.trace {
            "${logName(ctx)} acked, " +
                "in-progress:" +
                "$inProgressRecords"
        }
        // Each write may free a slot, so a read is requested here rather than waiting for the next
        // read batch.
        triggerRead(ctx)
    }

    private fun triggerRead(ctx: ChannelHandlerContext) {
        log.trace {
            "${logName(ctx)} in-progress:$inProgressRecords, " +
                "max-concurrent:$maxConcurrentRecords"
        }
        // With a limit of 1024, a count of 1023 still reads but 1024 does not; a limit of 0 or
        // below still allows one read while the count is 0.
        if (inProgressRecords == 0 || inProgressRecords < maxConcurrentRecords) {
            log.trace { "${logName(ctx)} trigger read" }
            ctx.channel().read()
        }
    }

    override fun userEventTriggered(ctx: ChannelHandlerContext, evt: Any) {
        log.trace { "${logName(ctx)} handling event $evt" }
        if (evt is MaxConcurrentRecords) {
            log.debug { "${logName(ctx)} set max-concurrent to ${evt.max}" }
            // Raising the limit takes effect at once through triggerRead, while lowering it only
            // holds back later reads.
            maxConcurrentRecords = evt.max
            triggerRead(ctx)
        }
        // The event is passed on, so later handlers also receive it.
        super.userEventTriggered(ctx, evt)
    }

    private fun logName(ctx: ChannelHandlerContext) = ctx.logName()

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
