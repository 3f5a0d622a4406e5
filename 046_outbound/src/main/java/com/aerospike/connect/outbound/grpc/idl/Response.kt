/*
 * Provides a single empty gRPC response value with a marshaller for it.
 */
package com.aerospike.connect.outbound.grpc.idl

import io.grpc.MethodDescriptor

import java.io.ByteArrayInputStream
import java.io.InputStream

// Empty response, marshalled as zero bytes.
object Response {
    val marshaller = object : MethodDescriptor.Marshaller<Response> {
        override fun stream(value: Response): InputStream {
            return ByteArrayInputStream(ByteArray(0))
        }

        override fun parse(stream: InputStream): Response {
            // The incoming bytes are drained and discarded, and the singleton is returned whatever
            // they held.
            stream.readBytes()
            return Response
        }
    }
}
