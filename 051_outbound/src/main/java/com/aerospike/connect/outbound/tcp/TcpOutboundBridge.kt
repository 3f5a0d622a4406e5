/*
 * Takes each XDR record from the TCP pipeline, parses it into an outbound record and a route, and
 * hands delivery to a dispatcher on a separate coroutine dispatcher. Parsing runs on the caller's
 * thread, while dispatch is launched asynchronously, so process returns before delivery finishes.
 * The result goes back through the record's ack writer: success after dispatch, or an ack code
 * that the metrics derive from the exception.
 */
package com.aerospike.connect.outbound.tcp

import ch.qos.logback.classic.Level
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.outbound.OutboundDispatcher
import com.aerospike.connect.outbound.OutboundMetrics
import com.aerospike.connect.outbound.XdrAck
import com.aerospike.connect.outbound.config.OutboundConfig
import com.aerospike.connect.outbound.converter.StreamingRecordConverter
import com.aerospike.connect.outbound.delegate.TcpConnectDelegate
import com.aerospike.connect.outbound.parser.OutboundRecord
import com.aerospike.connect.outbound.router.TopicOutboundRoute
import com.aerospike.connect.outbound.server.RequestMetadata
import com.aerospike.connect.outbound.tcp.pipeline.XdrRecord
import com.google.inject.Injector
import com.google.inject.Key
import com.google.inject.TypeLiteral
import com.google.inject.name.Named
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.launch
import mu.KotlinLogging

@Singleton
class TcpOutboundBridge<R> @Inject constructor(
    internal val dispatchProvider: Provider<OutboundDispatcher<R>>,
    @Named("com.aerospike.connect.outbound.tcp.TcpConnectServer.CONNECT_DELEGATE_DISPATCHER")
    private val executor: ExecutorCoroutineDispatcher,
    val injector: Injector,
    private val outboundConfig: OutboundConfig,
    metricRegistry: AerospikeMetricRegistry,
    private val outboundMetrics: OutboundMetrics
) : TcpConnectDelegate {
    /**
     * A single metadata instance is built once and reused for every parse call rather than created
     * per record.
     */
    private val requestMetadata =
        RequestMetadata("", "", emptyMap())

    /**
     * Parse and dispatch are timed separately because dispatch runs later on another dispatcher.
     */
    internal val dispatchTimer = metricRegistry.timer("stage-2-dispatch", Level.DEBUG)
    private val parsingTimer = metricRegistry.timer("stage-1-parsing", Level.DEBUG)

    override fun process(xdrRecord: XdrRecord) {
        try {
            log.trace { "processing xdr-record - xdrRecord: $xdrRecord" }
            val (record, route) = parse(xdrRecord)
            log.trace { "parsed xdr-record - xdrRecord: $xdrRecord" }
            dispatch(xdrRecord, record, route)
        } catch (e: Exception) {
            dispatchError(xdrRecord, e)
        } finally {
            // This runs once the dispatch is merely launched, so the stream is closed when parsing
            // ends, not after delivery.
            xdrRecord.closeInputStream()
        }
    }

    private fun parse(xdrRecord: XdrRecord): Pair<OutboundRecord, R> {
        val timer = parsingTimer.time()
        try {
            // The converter is looked up on every parse, so an unsupported route type throws here
            // and is acked as an error by the catch in process.
            val converter = getRecordConverter()
            return converter.parse(
                xdrRecord.input,
                requestMetadata
            )
        } finally {
            timer.stop()
        }
    }

    private fun dispatch(xdrRecord: XdrRecord, record: OutboundRecord, route: R) {
        // A new scope is created for each record, and the launched job is not kept, so process
        // never waits on it.
        CoroutineScope(executor).launch {
            // The timer starts inside the coroutine, so it measures the dispatch itself and not
            // the time spent waiting for the executor.
            val timer = dispatchTimer.time()
            try {
                try {
                    log.trace { "dispatching xdr-record - xdrRecord: $xdrRecord" }
                    val dispatcher = dispatchProvider.get()
                    dispatcher.dispatch(record, route)
                    // The record is acked only after dispatch returns normally; a dispatcher
                    // exception skips this and is acked through dispatchError.
                    dispatchSuccess(xdrRecord)
                } catch (e: Exception) {
                    dispatchError(xdrRecord, e)
                }
            } finally {
                timer.stop()
            }
        }
    }

    internal fun dispatchSuccess(xdrRecord: XdrRecord) {
        log.trace { "dispatched xdr-record - xdrRecord: $xdrRecord" }
        outboundMetrics.handleSuccess()
        xdrRecord.ackWriter.ack(xdrRecord, XdrAck.SUCCESS)
    }

    internal fun dispatchError(xdrRecord: XdrRecord, e: Exception) {
        log.trace { "failed to dispatch xdr-record - xdrRecord: $xdrRecord, e: $e" }
        // The value returned by handleException is the ack code sent back for this failure.
        val ack = outboundMetrics.handleException(e)
        xdrRecord.ackWriter.ack(xdrRecord, ack)
    }

    private fun getRecordConverter():
        StreamingRecordConverter<R> {
        val type = outboundConfig.routeType()
        return if (type == TopicOutboundRoute::class.java) {
            // The anonymous TypeLiteral subclass keeps the generic argument, so Guice looks up
            // StreamingRecordConverter<TopicOutboundRoute> specifically; the cast to R is
            // unchecked because of erasure.
            val routeType = object : TypeLiteral<StreamingRecordConverter<TopicOutboundRoute>>() {}
            injector.getInstance(
                Key.get(routeType)
            ) as StreamingRecordConverter<R>
        } else {
            throw Exception("unknown route type: $type")
        }
    }

    companion object {
        internal val log = KotlinLogging.logger {}
    }
}
