/*
 * Wraps one gRPC request as an XdrExchange: its metadata and body come from the payload when the
 * request is a ChangeNotificationProcessRequest, and from empty defaults otherwise. sendAck writes
 * the acknowledgement code into the shared AtomicInteger and then ends the response stream, either
 * normally or with an error.
 */
package com.aerospike.connect.outbound.grpc.server

import com.aerospike.connect.outbound.XdrAck
import com.aerospike.connect.outbound.delegate.XdrExchange
import com.aerospike.connect.outbound.grpc.idl.ChangeNotificationProcessRequest
import com.aerospike.connect.outbound.grpc.idl.Response
import com.aerospike.connect.outbound.server.RequestMetadata
import com.aerospike.connect.outbound.server.RequestType
import io.grpc.Metadata
import io.grpc.stub.StreamObserver

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.concurrent.atomic.AtomicInteger

class GrpcXdrExchange(
    port: Int,
    private val grpcRequest: Any,
    private val responseObserver: StreamObserver<Response>,
    private val resultCodeContainer: AtomicInteger,
) : XdrExchange {

    /**
     * Created on the first getInputStream call and returned on later calls, so every caller shares
     * one read position.
     */
    private var inputStream: InputStream? = null

    override val requestMetadata: RequestMetadata =
        RequestMetadata(
            "",
            "",
            port,
            mapOf(),
            requestType(),
            contentLength(),
        )

    /**
     * Any request other than a ChangeNotificationProcessRequest is reported as a health check.
     */
    private fun requestType() =
        when (grpcRequest) {
            is ChangeNotificationProcessRequest -> RequestType.RECORD
            else -> RequestType.HEALTH_CHECK
        }

    /**
     * Payload size in bytes, so a 512-byte payload gives 512L; any other request gives 0.
     */
    private fun contentLength() =
        when (grpcRequest) {
            is ChangeNotificationProcessRequest -> grpcRequest.payload.size.toLong()
            else -> 0L
        }

    override suspend fun getInputStream(): InputStream {
        if (inputStream == null) {
            val body =
                when (grpcRequest) {
                    is ChangeNotificationProcessRequest -> grpcRequest.payload
                    else -> byteArrayOf()
                }
            inputStream = ByteArrayInputStream(body)
        }
        return inputStream!!
    }

    override fun sendAck(xdrAck: XdrAck) {
        // Masked to 0..255 before the observer is called, so a negative byte such as -1 is stored
        // as 255.
        resultCodeContainer.set(xdrAck.onWireValue.toInt() and 0xFF)
        when (xdrAck.onWireValue) {
            XdrAck.TEMPORARY_ERROR.onWireValue -> {
                responseObserver.onError(Exception("Temporary Error"))
            }
            XdrAck.BAD_REQUEST.onWireValue -> {
                responseObserver.onError(Exception("Bad request"))
            }
            // Both complete the call with the same response, so only the recorded result code
            // tells them apart.
            XdrAck.PERMANENT_ERROR.onWireValue, XdrAck.SUCCESS.onWireValue -> {
                val response: Response = Response
                responseObserver.onNext(response)
                responseObserver.onCompleted()
            }
            else -> {
                responseObserver.onError(Exception("XDR exception code: ${xdrAck.onWireValue.toUByte()}"))
            }
        }
    }

    override fun close() {
        // do nothing
    }

    companion object {
        /**
         * Header or trailer name under which the interceptor sends the recorded result code.
         */
        val XDR_ACK_RESULT_CODE_HEADER_KEY: Metadata.Key<String> =
            Metadata.Key.of("as-xdr-rc", Metadata.ASCII_STRING_MARSHALLER)
    }
}
