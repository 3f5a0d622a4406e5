/*
 * Fans each XDR exchange out to its outbound routes and sends an ack back on the exchange. process
 * answers health checks at once and launches every other exchange on a coroutine scope backed by a
 * fixed thread pool. dispatch runs a record's route dispatches through the OutboundDispatcher and
 * folds any failures into one exception. The handle methods pair an ack with a metrics update.
 * getErrorAck maps failure types to permanent or temporary error acks.
 */
package com.aerospike.connect.outbound

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.handler.ContentHandlerException
import com.aerospike.connect.metrics.ErrorRegistry
import com.aerospike.connect.outbound.converter.XdrExchangeConverter
import com.aerospike.connect.outbound.converter.XdrExchangeDispatch
import com.aerospike.connect.outbound.delegate.ConnectDelegate
import com.aerospike.connect.outbound.delegate.XdrExchange
import com.aerospike.connect.outbound.parser.RecordMetadataParser
import com.aerospike.connect.outbound.ratelimiter.RateLimiter
import com.aerospike.connect.outbound.ratelimiter.RateLimiterFactory
import com.aerospike.connect.outbound.ratelimiter.RateLimiterMetadata
import com.aerospike.connect.outbound.router.SkipRecordException
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.aerospike.connect.outbound.server.RequestMetadata
import com.aerospike.connect.outbound.server.RequestType
import com.codahale.metrics.Histogram
import com.google.inject.Injector
import java.util.concurrent.Executors
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import mu.KotlinLogging

/**
 * Forwards [XdrExchange]s to their outbound routes through the [OutboundDispatcher].
 */
@Singleton
class OutboundBridge @Inject constructor(
    serverConfig: ConnectServerConfig,
    private val outboundDispatcher: OutboundDispatcher,
    val injector: Injector,
    internal val xdrExchangeConverter: XdrExchangeConverter,
    internal val outboundMetrics: OutboundMetrics,
    internal val errorRegistry: ErrorRegistry,
    rateLimiterFactory: RateLimiterFactory
) : ConnectDelegate, AutoCloseable {

    internal val rateLimiter: RateLimiter<Unit> = rateLimiterFactory.getRateLimiter(
        RateLimiterMetadata(
            "requests-queued",
            "requests",
            "dispatcher",
            emptyList()
        )
    )
    
    /**
     * The [ExecutorCoroutineDispatcher] backed by a fixed-size thread pool of the Connect
     * server's `workerThreads` threads, used for processing [XdrExchange]s.
     */
    private val executor: ExecutorCoroutineDispatcher =
        Executors.newFixedThreadPool(serverConfig.workerThreads).asCoroutineDispatcher()

    internal val xdrPayloadSize: Histogram = outboundMetrics.xdrRecordPayloadSizeHistogram

    companion object {
        private val log = KotlinLogging.logger {}
    }

    /**
     * SupervisorJob keeps one failed exchange coroutine from cancelling its siblings; all work
     * runs on the executor that close() shuts down.
     */
    private val dispatchScope = CoroutineScope(executor + SupervisorJob())
    /**
     * Dispatches every record to every one of its routes and throws if any dispatch failed, so the
     * caller can choose the ack.
     */
    internal suspend fun dispatch(
        requestMetadata: RequestMetadata,
        xdrRecordMetadata: XdrRecordMetadata,
        toDispatch: List<XdrExchangeDispatch>
    ) {
        val firstDispatch = toDispatch.firstOrNull()
        // Fast path: exactly one record with exactly one route is dispatched inline in the calling
        // coroutine, with no async job and no exception folding.
        if (toDispatch.size == 1 && firstDispatch != null && firstDispatch.dispatchRoutes.size == 1){
            outboundDispatcher.dispatch(
                requestMetadata,
                xdrRecordMetadata,
                firstDispatch.record,
                firstDispatch.dispatchRoutes.first()
            )
        } else {
            // One async job per record-route pair: two records with three and one routes give four
            // concurrent jobs.
            val jobs = toDispatch.map {
                it.dispatchRoutes.map { route ->
                    dispatchScope.async {
                        outboundDispatcher.dispatch(
                            requestMetadata,
                            xdrRecordMetadata,
                            it.record,
                            route
                        )
                    }
                }
            }.flatten()

            // Every job is awaited and its failure captured instead of rethrown, so all routes
            // finish before any error surfaces.
            val exceptions = jobs.map {
                try {
                    it.await()
                } catch (e: Exception) {
                    e
                }
            }.filterIsInstance<Exception>()
            if (exceptions.isNotEmpty()) {
                // A lone failure is rethrown unchanged, keeping its type for getErrorAck.
                if (exceptions.size == 1) throw exceptions.first()
                else {
                    if (log.isDebugEnabled)
                        exceptions.forEach { log.debug(it) { } }
                    // When every failure is permanent, a ContentHandlerException is preferred,
                    // else the first SkipRecordException; either way getErrorAck still returns
                    // PERMANENT_ERROR.
                    if (exceptions.all { it is ContentHandlerException || it is SkipRecordException })
                        throw exceptions.firstOrNull { it is ContentHandlerException } ?: exceptions.first()
                    // Mixed failures are joined into a plain Exception, which getErrorAck maps to
                    // TEMPORARY_ERROR.
                    throw Exception(exceptions.joinToString())
                }
            }
        }
    }

    /**
     * Processes [xdrExchange] within a new [launch]ed [Job]. A [SupervisorJob] is utilized to
     * prevent cancellation of a single exchange from affecting other exchanges.
     */
    override fun process(xdrExchange: XdrExchange) {
        // Health checks are acked SUCCESS and the exchange is closed through use, with nothing
        // dispatched.
        if (xdrExchange.requestMetadata.requestType == RequestType.HEALTH_CHECK) {
            xdrExchange.use {
                it.sendAck(XdrAck.SUCCESS)
            }
            return
        }
        val dispatchExceptionHandler: CoroutineExceptionHandler =
            OutboundBridgeProcessInlinedCoroutineExceptionHandlerClosure(
                CoroutineExceptionHandler.Key, this, xdrExchange
            )
        // The launch returns at once; the block and the exception handler both receive this bridge
        // and the exchange.
        dispatchScope.launch(
            dispatchExceptionHandler,
            block = OutboundBridgeProcessClosure2(xdrExchange, this)
        )
    }

    internal fun handleSuccess(xdrExchange: XdrExchange) {
        xdrExchange.sendAck(XdrAck.SUCCESS)
        outboundMetrics.handleSuccess()
    }

    internal fun handleSkip(xdrExchange: XdrExchange, xdrRecordMetadata: XdrRecordMetadata) {
        xdrExchange.sendAck(XdrAck.SUCCESS)
        outboundMetrics.handleSkip(xdrRecordMetadata)
    }

    /**
     * A missing configuration is acked PERMANENT_ERROR, not SUCCESS as in handleSkip.
     */
    internal fun handleMissingConfigSkip(
        xdrExchange: XdrExchange,
        xdrRecordMetadata: XdrRecordMetadata
    ) {
        xdrExchange.sendAck(XdrAck.PERMANENT_ERROR)
        outboundMetrics.handleMissingConfigSkip(xdrRecordMetadata, xdrExchange.requestMetadata)
    }

    internal suspend fun handleCompletion(
        metadata: XdrRecordMetadata?, xdrExchange: XdrExchange
    ) {
        var metadataToUse: XdrRecordMetadata
        try {
            // Without metadata from the caller, the record metadata is parsed again from the
            // exchange's input stream.
            metadataToUse = metadata ?: xdrExchange.getInputStream().let {
                // reset() is needed because the stream has already been read; the parser must
                // start again from the reset position.
                it.reset()
                val parser = RecordMetadataParser(it)
                return@let parser.parseXdrRecordMetadata()
            }
        } catch (e: Exception) {
            // If the metadata cannot be parsed, completion metrics are skipped without error.
            return
        }
        try {
            // Metric failures are swallowed so handleCompletion never throws.
            outboundMetrics.handleCompletion(metadataToUse)
        } catch (e: Exception) {
        }
    }

    /**
     * Metrics are recorded before the ack is sent.
     */
    internal fun handleException(t: Throwable, xdrExchange: XdrExchange) {
        outboundMetrics.handleException(t)
        xdrExchange.sendAck(getErrorAck(t))
    }

    /**
     * ContentHandlerException and SkipRecordException give PERMANENT_ERROR; every other Throwable
     * gives TEMPORARY_ERROR.
     */
    private fun getErrorAck(t: Throwable): XdrAck =
        if (t is ContentHandlerException || t is SkipRecordException) {
            XdrAck.PERMANENT_ERROR
        } else {
            XdrAck.TEMPORARY_ERROR
        }

    /**
     * Closes the [ExecutorCoroutineDispatcher] backing this [OutboundBridge]'s [CoroutineScope].
     */
    override fun close() {
        // Closing the dispatcher shuts down its thread pool, so coroutines launched by process
        // after this have no threads to run on.
        executor.close()
    }
}
