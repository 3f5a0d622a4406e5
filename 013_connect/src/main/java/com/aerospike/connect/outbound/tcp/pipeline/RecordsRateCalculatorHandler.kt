/*
 * Shares a fixed budget of concurrent records among a server's open channels and tells each
 * channel its share. The open and close callbacks only queue set updates onto one event loop taken
 * from the worker group. A periodic task on that same loop compares the channel set with its last
 * snapshot. When the set has changed and is not empty, it fires a MaxConcurrentRecords user event,
 * carrying the per-channel share and a rising id, down every active pipeline. Because all set
 * access stays on that one thread, plain mutable collections are used without locks.
 */
package com.aerospike.connect.outbound.tcp.pipeline

import com.aerospike.connect.outbound.tcp.logName
import com.google.inject.name.Named
import io.netty.channel.Channel
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.epoll.EpollEventLoopGroup
import io.netty.util.concurrent.Future
import io.netty.util.concurrent.GenericFutureListener
import java.util.concurrent.TimeUnit
import jakarta.inject.Inject
import jakarta.inject.Singleton
import com.aerospike.connect.logging.KotlinLogging

/**
 * Because it is a sharable singleton, one instance and one channel set serve every pipeline it is
 * added to.
 */
@Singleton
@ChannelHandler.Sharable
class RecordsRateCalculatorHandler @Inject constructor(
    @Named(MAX_CONCURRENT_RECORDS) private val maxConcurrentRecords: Int,
    @Named("com.aerospike.connect.outbound.tcp.TcpConnectServer.NETTY_WORKER_GROUP") private val workerGroup: EpollEventLoopGroup,
    @Named(INTERVAL) intervalMilli: Long
) : ChannelInboundHandlerAdapter() {

    companion object {
        private val log = KotlinLogging.logger {}
        const val MAX_CONCURRENT_RECORDS =
            "com.aerospike.connect.outbound.tcp.pipeline.RecordsRateController.MAX_CONCURRENT_RECORDS"
        const val INTERVAL = "com.aerospike.connect.outbound.tcp.pipeline.RecordsRateController.INTERVAL"
    }

    /**
     * This one loop is fixed at construction, and both the scheduled task and every set update run
     * on its thread, so they never overlap.
     */
    private val eventLoop = workerGroup.next()
    private var activeChannels = mutableSetOf<Channel>()
    private var prevActiveChannels = setOf<Channel>()
    /**
     * Increases by one for each fired event, so successive events carry increasing ids.
     */
    private var eventId = 0L

    init {
        log.trace { "scheduling rate controller" }
        // The first run starts at once, and each later run waits intervalMilli after the previous
        // one finishes.
        eventLoop.scheduleWithFixedDelay(
            { triggerEvent() }, 0, intervalMilli, TimeUnit.MILLISECONDS
        )
    }

    override fun channelActive(ctx: ChannelHandlerContext) {
        val channel = ctx.channel()
        channelActive(channel)
        ctx.fireChannelActive()
    }

    private fun channelActive(ch: Channel) {
        // The set update is queued rather than done on the caller's thread, and the event is
        // forwarded without waiting; the listener only logs a failed task.
        eventLoop.submit(Runnable {
            if (activeChannels.add(ch)) {
                log.trace { "adding channel ${ch.logName()}" }
            } else {
                log.error { "channel ${ch.logName()} already registered" }
            }
        }).addListener(object : GenericFutureListener<Future<in Any>> {
            override fun operationComplete(future: Future<in Any>) {
                if (!future.isSuccess) {
                    log.error(future.cause()) { "adding channel ${ch.logName()} failed" }
                }
            }
        })
    }

    override fun channelInactive(ctx: ChannelHandlerContext) {
        val channel = ctx.channel()
        channelInactive(channel)
        ctx.fireChannelInactive()
    }

    private fun channelInactive(ch: Channel) {
        eventLoop.submit(Runnable {
            if (activeChannels.remove(ch)) {
                log.trace { "removing inactive channel ${ch.logName()}" }
            } else {
                log.error { "inactive channel ${ch.logName()}, not registered" }
            }
        }).addListener(object : GenericFutureListener<Future<in Any>> {
            override fun operationComplete(future: Future<in Any>) {
                if (!future.isSuccess) {
                    log.error(future.cause()) { "removing inactive channel ${ch.logName()} failed" }
                }
            }
        })
    }

    private fun triggerEvent() {
        // Set equality compares members, so channels that close and reopen between ticks, ending
        // as the same set, fire nothing.
        if (prevActiveChannels == activeChannels) {
            log.trace { "no change in active channels" }
            return
        }
        // The snapshot is taken before the empty check, so a drop to zero is recorded and a later
        // return from zero counts as a change.
        prevActiveChannels = activeChannels.toSet()
        if (activeChannels.size == 0) {
            log.trace { "active channels zero" }
            return
        }
        val event = MaxConcurrentRecords(maxPerChannel(), eventId++)
        log.debug { "trigger event $event" }
        activeChannels.forEach { it.pipeline().fireUserEventTriggered(event) }
    }

    // Splits the record budget evenly across active channels, at least one each.
    private fun maxPerChannel(): Int {
        if (activeChannels.size == 0) return 0
        // For example, 100 records over 3 channels gives 33 each, while over 200 channels integer
        // division gives 0, which is raised to 1.
        return (maxConcurrentRecords / activeChannels.size).let { if (it > 0) it else 1 }
    }
}
