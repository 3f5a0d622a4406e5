/*
 * Sends unary gRPC calls to one fixed full method name and suspends the caller until each call
 * ends. get and post build a method descriptor and pass it to executeRequest, which counts the
 * call in and out so pendingCount can tell when the client is idle. Calls go over requestChannel,
 * while close shuts down the separate managedChannel. Failures reach the caller as exceptions from
 * the awaited deferred, and some UNKNOWN-status errors are replaced by a shared server exception.
 */
package com.aerospike.connect.esp.outbound.http.grpc

import com.aerospike.connect.esp.outbound.ServerException
import com.aerospike.connect.esp.outbound.http.grpc.marshaller.InputStreamMarshaller
import com.aerospike.connect.esp.outbound.http.grpc.marshaller.NoopMarshaller
import com.aerospike.connect.esp.outbound.http.grpc.marshaller.StringMarshaller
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
import java.io.InputStream
import java.util.concurrent.atomic.LongAdder
import kotlinx.coroutines.CompletableDeferred

/**
 * A gRPC connection for a single method path, counting pending requests.
 * Calling [hasExpired] returns true once the connection end time has passed.
 */
class GrpcClient(
    private val path: String,
    private val managedChannel: ManagedChannel,
    private val requestChannel: Channel,
    private val connectionEndTimeNanos: Long,
) {
    /**
     * The pending count is acquires minus releases; the two sums are read at different moments,
     * not as one snapshot.
     */
    private val acquireCounter = LongAdder()
    private val releaseCounter = LongAdder()

    /**
     * An end time of zero or less means the client never expires.
     */
    fun hasExpired(): Boolean =
        connectionEndTimeNanos > 0 && connectionEndTimeNanos <= System.nanoTime()

    /**
     * Clamped at zero because a release counted between the two sum reads could briefly make the
     * difference negative.
     */
    fun pendingCount(): Long = (acquireCounter.sum() - releaseCounter.sum()).coerceAtLeast(0)

    /**
     * Marked safe with an empty request body; the string response is parsed but discarded.
     */
    suspend fun get(callOptions: CallOptions) {
        val methodDescriptor = MethodDescriptor.newBuilder<Unit, String>()
                .setType(MethodDescriptor.MethodType.UNARY)
                .setFullMethodName(path)
                .setSafe(true)
                .setRequestMarshaller(NoopMarshaller.INSTANCE)
                .setResponseMarshaller(StringMarshaller.INSTANCE)
                .build()

        executeRequest(methodDescriptor, Unit, callOptions)
    }

    suspend fun post(body: InputStream, callOptions: CallOptions) {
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
        // Counted before the call is created, and released in finally, so the count drops even
        // when the call fails or the coroutine is cancelled while awaiting.
        acquireCounter.increment()
        try {
            val clientCall = requestChannel.newCall(methodDescriptor, callOptions)
            val response = CompletableDeferred<Unit>()
            // The observer completes the deferred, so await returns normally on onCompleted and
            // throws on onError.
            ClientCalls.asyncServerStreamingCall(clientCall, request, createStreamObserver(response))
            response.await()
        } finally {
            releaseCounter.increment()
        }
    }

    private fun createStreamObserver(response: CompletableDeferred<Unit>): StreamObserver<String> {
        return object : StreamObserver<String> {
            override fun onNext(value: String) {
                // Nothing to do here as there is nothing to save
            }

            override fun onError(t: Throwable) {
                // An UNKNOWN status whose "http-status" trailer is 500 (or absent) becomes serverException
                var finalException: Throwable = t
                // Other codes and exception types pass through unchanged, e.g. UNKNOWN with
                // http-status "503" keeps the original error; finally completes the deferred even
                // if reading trailers throws.
                try {
                    val trailers = when (t) {
                        is StatusException -> if (t.status.code == Status.Code.UNKNOWN) t.trailers else null
                        is StatusRuntimeException -> if (t.status.code == Status.Code.UNKNOWN) t.trailers else null
                        else -> null
                    }
                    if (trailers != null) {
                        val errorCode: String = getErrorCode(trailers)
                        if (errorCode == "500") {
                            finalException = serverException
                        }
                    }
                } finally {
                    response.completeExceptionally(finalException)
                }
            }

            fun getErrorCode(trailers: Metadata): String {
                // A missing http-status trailer is treated as "500".
                return trailers.get(Metadata.Key.of("http-status", Metadata.ASCII_STRING_MARSHALLER)) ?: "500"
            }

            override fun onCompleted() {
                response.complete(Unit)
            }
        }
    }

    /**
     * Only the managed channel is shut down; requestChannel is not touched here.
     */
    fun close() {
        managedChannel.shutdown()
    }

    companion object {
        /**
         * A single shared instance is used for every replaced failure.
         */
        internal val serverException = ServerException(500, "Internal server error")
    }
}
