/*
 * Lets a gRPC method carry no payload: stream always sends an empty byte stream, and parse ignores
 * whatever arrives.
 */
package com.aerospike.connect.esp.outbound.http.grpc.marshaller

import io.grpc.MethodDescriptor.Marshaller
import java.io.ByteArrayInputStream
import java.io.InputStream

class NoopMarshaller : Marshaller<Unit> {
    override fun stream(value: Unit): InputStream {
        return ByteArrayInputStream(byteArrayOf())
    }

    override fun parse(stream: InputStream) { }

    companion object {
        val INSTANCE: NoopMarshaller = NoopMarshaller()
    }
}
