/*
 * Recomputes each channel's share of a global concurrent-record limit and pushes it to every
 * active channel's pipeline as a user event. One event loop taken from the worker group runs a
 * fixed-delay timer and also receives the work submitted on channel activation and deactivation,
 * so the channel set and its snapshot are handled on that loop's thread. Each tick compares the
 * current set with the last snapshot, and sends a MaxConcurrentRecords event with a rising id only
 * when the set changed and is not empty.
 */
package com.aerospike.connect.outbound.tcp.pipeline

import com.aerospike.connect.outbound.tcp.logName
import com.google.inject.name.Named
import io.netty.channel.Channel
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.epoll.EpollEventLoopGroup
import mu.KotlinLogging
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Sharable because the single injected instance sits in many channel pipelines at once.
 */
@ChannelHandler.Sharable
@Singleton
class RecordsRateCalculatorHandler @Inject constructor(
        @Named(MAX_CONCURRENT_RECORDS) private val maxConcurrentRecords: Int,
        @Named("com.aerospike.connect.outbound.tcp.TcpConnectServer.NETTY_WORKER_GROUP") private val workerGroup: EpollEventLoopGroup,
        @Named(INTERVAL) intervalMilli: Long
) : ChannelInboundHandlerAdapter() {

    /**
     * Picked once so the timer and the submitted channel work share one thread.
     */
    private val eventLoop = workerGroup.next()
    internal var activeChannels: MutableSet<Channel> = mutableSetOf()
    private var eventId = 0L
    private var prevActiveChannels = setOf<Channel>()

    companion object {
        const val MAX_CONCURRENT_RECORDS = "com.aerospike.connect.outbound.tcp.pipeline.RecordsRateController.MAX_CONCURRENT_RECORDS"
        const val INTERVAL = "com.aerospike.connect.outbound.tcp.pipeline.RecordsRateController.INTERVAL"
        private val log = KotlinLogging.logger(RecordsRateCalculatorHandlerCompanionLogClosure)
    }

    init {
        log.trace { "scheduling rate controller" }
        // The first tick runs at once, then intervalMilli after each run ends.
        eventLoop.scheduleWithFixedDelay(
                Runnable { triggerEvent() }, 0, intervalMilli, TimeUnit.MILLISECONDS
        )
    }

    override fun channelActive(ctx: ChannelHandlerContext) {
        channelActive(ctx.channel())
        // Forwarded so later handlers in the pipeline still see the activation.
        ctx.fireChannelActive()
    }

    private fun channelActive(ch: Channel) {
        eventLoop.submit(RecordsRateCalculatorHandlerChannelActiveClosure(this, ch))
                .addListener { future ->
                    if (!future.isSuccess) {
                        log.error(future.cause()) {
                            "adding channel ${logName(ch)} failed" }
                    }
                }
    }

    override fun channelInactive(ctx: ChannelHandlerContext) {
        channelInactive(ctx.channel())
        ctx.fireChannelInactive()
    }

    private fun channelInactive(ch: Channel) {
        eventLoop.submit(RecordsRateCalculatorHandlerChannelInactiveClosure(this, ch))
                .addListener { future ->
                    if (!future.isSuccess) {
                        log.error(future.cause()) {
                            "removing inactive channel ${logName(ch)} failed" }
                    }
                }
    }

    private fun triggerEvent() {
        // An unchanged set means every channel already holds its current share.
        if (prevActiveChannels == activeChannels) {
            log.trace { "no change in active channels" }
            return
        }
        // Copied so that later changes to the mutable set differ from the snapshot; it is updated
        // even when the set is empty, so channels that appear later count as a change.
        prevActiveChannels = activeChannels.toSet()
        if (activeChannels.size == 0) {
            log.trace { "active channels zero" }
            return
        }

        // The id advances only when an event is actually sent.
        val event = MaxConcurrentRecords(maxPerChannel(), eventId++)
        log.debug { "trigger event $event" }
        activeChannels.forEach {
            it.pipeline().fireUserEventTriggered(event)
        }
    }

    // Splits the record limit evenly, granting every channel at least one record.
    private fun maxPerChannel(): Int {
        if (activeChannels.size == 0) {
            return 0
        }
        // With a limit of 10 and 3 channels each gets 3; with a limit of 2 and 5 channels the
        // quotient 0 is raised to 1.
        return (maxConcurrentRecords / activeChannels.size)
                .let { if (it > 0) it else 1 }
    }
}
