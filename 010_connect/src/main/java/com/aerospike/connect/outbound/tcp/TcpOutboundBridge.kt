/*
 * Turns each incoming XDR record into an acknowledgement in two stages. The record is parsed on
 * the calling thread by a converter chosen from the configured route type, and the parsed record
 * and route are then dispatched on the executor's threads. A success or error ack is written back
 * through the record's own ack writer. Parse failures are acked from process, and dispatch
 * failures are acked inside the launched coroutine, so each record gets one ack from one of these
 * two paths.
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
import com.google.inject.name.Named

import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.launch

import mu.KotlinLogging

/**
 * This provides the 3 steps for connect:
 *   1. Parse the byte array into a Record.
 *   2. Provide the Record to a module via a [OutboundDispatcher].
 *   3. Return the result [XdrAck] to the cluster.
 */
@Singleton
class TcpOutboundBridge<R> @Inject constructor(
    private val dispatchProvider: Provider<OutboundDispatcher<R>>,
    @Named("com.aerospike.connect.outbound.tcp.TcpConnectServer.CONNECT_DELEGATE_DISPATCHER")
    private val executor: ExecutorCoroutineDispatcher,
    val injector: Injector,
    private val outboundConfig: OutboundConfig,
    metricRegistry: AerospikeMetricRegistry,
    private val outboundMetrics: OutboundMetrics,
) : TcpConnectDelegate {

    companion object {
        internal val log = KotlinLogging.logger(TcpOutboundBridgeCompanionLogClosure)
    }

    /**
     * One instance is reused for every parse rather than built per request.
     */
    private val requestMetadata = RequestMetadata("", "", mapOf())
    /**
     * Times the whole coroutine body, so the success ack written by dispatchSuccess is counted in
     * this stage too.
     */
    internal val dispatchTimer = metricRegistry.timer("stage-2-dispatch", Level.DEBUG)
    private val parsingTimer = metricRegistry.timer("stage-1-parsing", Level.DEBUG)

    /**
     * Parse the [InputStream] of the [XdrRecord] and dispatch the processing off to the
     * [executor] worker threadpool.
     */
    override fun process(xdrRecord: XdrRecord) {
        // Any exception from parsing or from resolving the converter lands in the catch and is
        // acked as an error. Exceptions thrown later inside the coroutine never reach this catch.
        try {
            log.trace { "${xdrRecord.logName()} parsing" }
            val (record, route) = parse(xdrRecord)
            log.trace { "${xdrRecord.logName()} parsing success" }
            // This only launches the coroutine and returns, so the finally below may close the
            // stream before dispatch runs. That is why parsing must fully read the input first.
            dispatch(xdrRecord, record, route)
        } catch (exception: Exception) {
            dispatchError(xdrRecord, exception)
        } finally {
            // Runs on both the success and the error path.
            xdrRecord.closeInputStream()
        }
    }

    /**
     * This handles Steps 1.
     * Step1: Parse the byte array into a Message.
     */
    private fun parse(xdrRecord: XdrRecord): Pair<OutboundRecord, R> {
        val timer = parsingTimer.time()
        try {
            // The converter is looked up from the injector on every call, not cached.
            val converter: StreamingRecordConverter<R> = getRecordConverter()
            val routeToRecord = converter.parse(xdrRecord.input, requestMetadata)
            return routeToRecord
        } finally {
            timer.stop()
        }
    }

    /**
     * Step 2. Provide the Message to a module via a [OutboundDispatcher].
     */
    private fun dispatch(xdrRecord: XdrRecord, record: OutboundRecord, route: R) {
        // A new scope is made per record, so each launch is independent of the others.
        CoroutineScope(executor).launch {
            val timer = dispatchTimer.time()
            try {
                log.trace { "${xdrRecord.logName()} dispatching to route:$route" }
                // The provider is asked for a dispatcher on every record.
                val dispatcher = dispatchProvider.get()
                dispatcher.dispatch(record, route)
                dispatchSuccess(xdrRecord)
            } catch (exception: Exception) {
                dispatchError(xdrRecord, exception)
            } finally {
                timer.stop()
            }
        }
    }

    internal fun dispatchSuccess(xdrRecord: XdrRecord) {
        log.trace { "${xdrRecord.logName()} dispatch success" }
        outboundMetrics.handleSuccess()
        val ackCode = XdrAck.SUCCESS
        xdrRecord.ackWriter.ack(xdrRecord, ackCode)
    }

    internal fun dispatchError(xdrRecord: XdrRecord, exception: Exception) {
        // Prefers the cause's message when there is one, and otherwise falls back to the
        // exception's own message.
        log.trace { "${xdrRecord.logName()} exception:${exception.cause?.message ?: exception.message}" }
        // The ack code sent back is whatever the metrics handler maps this exception to.
        val ackCode = outboundMetrics.handleException(exception)
        xdrRecord.ackWriter.ack(xdrRecord, ackCode)
    }

    private fun getRecordConverter(): StreamingRecordConverter<R> {
        val routeType: Class<*> = outboundConfig.routeType()
        // Only TopicOutboundRoute is matched. Any other route type throws here, which process
        // turns into an error ack.
        val converter = when (routeType) {
            TopicOutboundRoute::class.java -> injector.getInstance(Key.get(TcpOutboundBridgeGetRecordConverterRouteTypeClosure<R>()))
            else -> throw Exception("unknown route type: $routeType")
        }
        // An unchecked cast: the converter's route type is not verified against R at runtime.
        return converter as StreamingRecordConverter<R>
    }
}
