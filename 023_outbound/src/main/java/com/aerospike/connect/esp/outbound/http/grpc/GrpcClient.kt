/*
 * Sends unary gRPC GET- and POST-style calls over a shared channel and suspends the caller until
 * each call ends. Every started call raises an acquire counter, and every finished or failed start
 * raises a release counter; the difference is the pending count. `canAccept` and
 * `isApproachingLimit` compare that count against the configured HTTP/2 stream limit, and
 * `hasExpired` checks a connection end time. A failed call is turned into an `XdrException` or a
 * shared `ServerException` when its trailers report an HTTP 500.
 */
package com.aerospike.connect.esp.outbound.http.grpc

import io.grpc.CallOptions
import io.grpc.Channel
import io.grpc.ManagedChannel
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import io.grpc.Status
import io.grpc.StatusException
import io.grpc.StatusRuntimeException
import io.grpc.stub.ClientCalls
import io.grpc.stub.StreamObserver
import com.aerospike.connect.esp.outbound.ServerException
import com.aerospike.connect.esp.outbound.config.EspOutboundDestinationConfig
import com.aerospike.connect.esp.outbound.http.grpc.marshaller.InputStreamMarshaller
import com.aerospike.connect.esp.outbound.http.grpc.marshaller.NoopMarshaller
import com.aerospike.connect.esp.outbound.http.grpc.marshaller.StringMarshaller
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.outbound.OutboundMetrics
import com.aerospike.connect.outbound.XdrException
import com.codahale.metrics.Timer
import java.io.InputStream
import java.util.concurrent.atomic.LongAdder
import kotlinx.coroutines.CompletableDeferred

/**
 * gRPC Client
 */
class GrpcClient(
    private val path: String,
    private val managedChannel: ManagedChannel,
    private val requestChannel: Channel,
    espOutboundDestinationConfig: EspOutboundDestinationConfig,
    private val outboundMetrics: OutboundMetrics
) {

    /**
     * Acquire and release are counted separately so callers never need to decrement; their
     * difference gives the number of in-flight calls.
     */
    private val acquireCounter = LongAdder()
    private val releaseCounter = LongAdder()
    /**
     * A value of zero or less means the connection never expires (see `hasExpired`).
     */
    private val connectionEndTimeNanos = espOutboundDestinationConfig.getConnectionExpireTimeNanos()
    /**
     * A non-positive configured limit is treated as unlimited, so `canAccept` then stays true in
     * practice.
     */
    private val http2MaxConcurrentStreams =
        espOutboundDestinationConfig.http2MaxConcurrentStreams.takeIf { it > 0 } ?: Long.MAX_VALUE
    /**
     * This becomes a Double: a limit of 100 gives a mark of 80.0.
     */
    private val highWaterMark = http2MaxConcurrentStreams * PENDING_HIGH_WATERMARK_FACTOR

    fun hasExpired(): Boolean {
        return connectionEndTimeNanos > 0 &&
            connectionEndTimeNanos <= System.nanoTime()
    }

    fun isApproachingLimit(): Boolean =
        pendingCount() >= highWaterMark

    fun canAccept(): Boolean =
        pendingCount() < http2MaxConcurrentStreams

    fun pendingCount(): Long {
        // The two sums are read one after the other, not as one snapshot, so a negative difference
        // is clamped to zero.
        val value = acquireCounter.sum() - releaseCounter.sum()
        return if (value > 0) value else 0
    }

    suspend fun get(
        callOptions: CallOptions
    ) {
        // The request has no body (`Unit`), and the response is read as a String.
        val methodDescriptor = MethodDescriptor.newBuilder<Unit, String>()
            .setType(MethodDescriptor.MethodType.UNARY)
            .setFullMethodName(path)
            .setSafe(true)
            .setRequestMarshaller(NoopMarshaller.INSTANCE)
            .setResponseMarshaller(StringMarshaller.INSTANCE)
            .build()

        executeRequest(methodDescriptor, Unit, callOptions)
    }

    suspend fun post(
        body: InputStream,
        callOptions: CallOptions
    ) {
        // The request body is streamed from the caller's InputStream.
        val methodDescriptor = MethodDescriptor.newBuilder<InputStream, String>()
            .setType(MethodDescriptor.MethodType.UNARY)
            .setFullMethodName(path)
            .setSafe(false)
            .setRequestMarshaller(InputStreamMarshaller.INSTANCE)
            .setResponseMarshaller(StringMarshaller.INSTANCE)
            .build()

        executeRequest(methodDescriptor, body, callOptions)
    }

    private suspend fun <T> executeRequest(
        methodDescriptor: MethodDescriptor<T, String>,
        request: T,
        callOptions: CallOptions
    ) {
        // The acquire count is raised only after `newCall` succeeds, so a failure there leaves the
        // counters unchanged.
        val newCall = requestChannel.newCall(methodDescriptor, callOptions)
        acquireCounter.increment()
        val deferred = CompletableDeferred<Unit>()
        try {
            ClientCalls.asyncServerStreamingCall(
                newCall,
                request,
                createStreamObserver(deferred)
            )
        } catch (ex: Throwable) {
            // Starting the call failed, so no observer callback will release this acquire;
            // releasing it here keeps the pending count balanced.
            releaseCounter.increment()

            throw ex
        }
        // Await time is only measured when debug logging is on
        val oaTimer: Timer.Context? =
            if (log.isDebugEnabled) outboundMetrics.dispatchAwaitTimer else null
        // This resumes when the observer completes the deferred; on failure it rethrows the
        // exception that `onError` chose.
        deferred.await()
        oaTimer?.stop()
    }

    private fun createStreamObserver(deferred: CompletableDeferred<Unit>) : StreamObserver<String>{
        return object : StreamObserver<String> {
            /**
             * Response messages are ignored; only whether the call completes or fails matters.
             */
            override fun onNext(value: String) {
            }

            override fun onError(t: Throwable) {
                var finalException = t
                try {
                    // Trailers are examined only when the status code is UNKNOWN; any other status
                    // is passed on unchanged.
                    val trailers: Metadata? =
                        if (t is StatusException) {
                            if (t.status.code == Status.UNKNOWN.code) {
                                t.trailers
                            } else {
                                null
                            }
                        } else if (t is StatusRuntimeException) {
                            if (t.status.code == Status.UNKNOWN.code) {
                                t.trailers
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                    if (trailers != null) {
                        val errorCode = getErrorCode(trailers)
                        // A missing `http-status` trailer also counts as "500", through the
                        // default in `getErrorCode`.
                        if (errorCode == "500") {
                            val resultCode =
                                trailers.get(XDR_ACK_RESULT_CODE_HEADER_KEY)

                            // The text is parsed as a decimal unsigned byte, for example "4" gives
                            // 4u. Text outside 0..255 or non-numeric throws, and that exception
                            // leaves `onError` after the finally block has already failed the
                            // deferred with the original error.
                            val xdrResultCode = resultCode?.toUByte()
                            finalException =
                                when (xdrResultCode != null) {
                                    true -> XdrException(xdrResultCode)
                                    // Without a result-code trailer, the one shared 500
                                    // `ServerException` is used.
                                    false -> serverException
                                }
                        }
                    }
                } finally {
                    // Running in `finally` makes sure every failed call is released exactly once
                    // and wakes its waiting caller.
                    releaseCounter.increment()
                    deferred.completeExceptionally(finalException)
                }
            }

            fun getErrorCode(trailers: Metadata) =
                trailers.get(Metadata.Key.of("http-status", Metadata.ASCII_STRING_MARSHALLER))
                    ?: "500"

            override fun onCompleted() {
                // A successful call releases its slot the same way, so each call that started is
                // released once.
                releaseCounter.increment()
                deferred.complete(Unit)
            }
        }
    }

    fun close() {
        // `shutdown` stops new calls but lets in-flight ones finish, which is why `ExpiredClient`
        // waits for a zero pending count before closing.
        managedChannel.shutdown()
    }

    companion object {
        private val serverException = ServerException(500, "Internal server error")
        // Fraction of the stream limit at which the client counts as approaching the limit
        private const val PENDING_HIGH_WATERMARK_FACTOR = 0.8
        /**
         * This is the trailer key that `onError` reads to build an `XdrException`.
         */
        val XDR_ACK_RESULT_CODE_HEADER_KEY: Metadata.Key<String> =
            Metadata.Key.of("as-xdr-rc", Metadata.ASCII_STRING_MARSHALLER)

        private val log = KotlinLogging.logger {}
    }
}
