package com.aerospike.connect.outbound.grpc.server

import io.grpc.Context
import io.grpc.Contexts
import io.grpc.ForwardingServerCall
import io.grpc.Metadata
import io.grpc.ServerCall
import io.grpc.ServerCallHandler
import io.grpc.ServerInterceptor
import io.grpc.Status

import java.util.concurrent.atomic.AtomicInteger

/**
 * Sends the XDR result code to the client. If headers have been sent, the result code is put
 * in the response headers (when one was recorded). If headers have not been sent by the time
 * close() is called, the result code is sent in the trailing metadata instead.
 */
class XdrResultCodeHeaderServerInterceptor : ServerInterceptor {
    override fun <ReqT : Any?, RespT : Any?> interceptCall(
        serverCall: ServerCall<ReqT, RespT>,
        metadata: Metadata,
        serverCallHandler: ServerCallHandler<ReqT, RespT>?
    ): ServerCall.Listener<ReqT> {
        // -1 means no ack has been recorded yet. Recorded codes are masked to 0..255, so they
        // never equal it.
        val resultCode = AtomicInteger(-1)
        // Contexts.interceptCall attaches this context while the call's listener runs, so code on
        // that path can look up the counter and set it.
        val context = Context.current().withValue(Constants.xdrResultCodeKey, resultCode)

        var headersSent = false
        val interceptedCall =
            object : ForwardingServerCall.SimpleForwardingServerCall<ReqT, RespT>(serverCall) {
                override fun sendHeaders(responseHeaders: Metadata) {
                    // set header if a result code has been recorded
                    if (resultCode.get() != -1) {
                        responseHeaders.put(
                            GrpcXdrExchange.XDR_ACK_RESULT_CODE_HEADER_KEY,
                            resultCode.get().toString()
                        )
                    }
                    // After this, close() adds no trailer, so the key is sent at most once per
                    // call.
                    headersSent = true
                    super.sendHeaders(responseHeaders)
                }

                // This covers calls that close without ever sending headers, such as an onError
                // with no prior onNext. The trailer then holds -1 if no ack was recorded.
                override fun close(status: Status, trailers: Metadata) {
                    // set trailer if header hasn't been sent yet
                    if (!headersSent) {
                        headersSent = true
                        trailers.put(
                            GrpcXdrExchange.XDR_ACK_RESULT_CODE_HEADER_KEY,
                            resultCode.get().toString()
                        )
                    }
                    return super.close(status, trailers)
                }
            }

        return Contexts.interceptCall(context, interceptedCall, metadata, serverCallHandler)
    }

    companion object
}
