/*
 * Serves change notifications over gRPC through two unary methods built from hand-made
 * MethodDescriptors instead of generated stubs. bindService registers both under SERVICE_NAME. A
 * change notification is wrapped in a GrpcXdrExchange with the port, the response observer and a
 * result-code container, then handed to a ConnectDelegate. The health method answers at once
 * without reading the request.
 */
package com.aerospike.connect.outbound.grpc.server

import com.aerospike.connect.outbound.delegate.ConnectDelegate
import com.aerospike.connect.outbound.grpc.idl.ChangeNotificationProcessRequest
import com.aerospike.connect.outbound.grpc.idl.Response
import io.grpc.BindableService
import io.grpc.MethodDescriptor
import io.grpc.ServerServiceDefinition
import io.grpc.stub.ServerCalls
import io.grpc.stub.StreamObserver
import jakarta.inject.Inject
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Provider

class GrpcOutboundService @Inject constructor(
    private val port: Int,
    private val connectDelegateProvider: Provider<ConnectDelegate>
) : BindableService {
    companion object {
        private const val SERVICE_NAME = ""
        private const val CHANGE_NOTIFICATION_PROCESS = ""
        private const val HEALTH_CHECK_PROCESS = "health"
    }

    /**
     * Both descriptors share the same request and response marshallers and differ only in the
     * method part of the full name.
     */
    private val changeNotificationProcess: MethodDescriptor<ChangeNotificationProcessRequest, Response> =
        MethodDescriptor.newBuilder(ChangeNotificationProcessRequest.marshaller, Response.marshaller)
            .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, CHANGE_NOTIFICATION_PROCESS))
            .setType(MethodDescriptor.MethodType.UNARY)
            .setSampledToLocalTracing(true)
            .build()

    private val healthCheckProcess: MethodDescriptor<ChangeNotificationProcessRequest, Response> =
        MethodDescriptor.newBuilder(ChangeNotificationProcessRequest.marshaller, Response.marshaller)
            .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, HEALTH_CHECK_PROCESS))
            .setType(MethodDescriptor.MethodType.UNARY)
            .setSampledToLocalTracing(true)
            .build()

    /**
     * The builder's addMethod checks that each descriptor's service part matches the builder's
     * service name, so both descriptors must use SERVICE_NAME.
     */
    override fun bindService(): ServerServiceDefinition {
        val ssd = ServerServiceDefinition.builder(SERVICE_NAME)
        ssd.addMethod(
            changeNotificationProcess,
            ServerCalls.asyncUnaryCall { request, responseObserver: StreamObserver<Response> ->
                processRequest(request, responseObserver)
            }
        )
        ssd.addMethod(
            healthCheckProcess,
            ServerCalls.asyncUnaryCall { _, responseObserver: StreamObserver<Response> ->
                responseObserver.onNext(Response)
                responseObserver.onCompleted()
            }
        )
        return ssd.build()
    }

    private fun processRequest(
        request: Any,
        responseObserver: StreamObserver<Response>
    ) {
        // Reads the result-code container from Constants.xdrResultCodeKey and passes it into the
        // exchange.
        val resultCodeContainer: AtomicInteger = Constants.xdrResultCodeKey.get()
        // The provider is asked for a delegate on every request.
        val delegate = connectDelegateProvider.get()
        // processRequest never calls onNext or onCompleted itself, so the call stays open until
        // the delegate answers through the exchange's observer.
        delegate.process(
            GrpcXdrExchange(
                port = port,
                grpcRequest = request,
                responseObserver = responseObserver,
                resultCodeContainer = resultCodeContainer
            )
        )
    }
}
