/*
 * Lets a gRPC method carry no message body: requests send zero bytes and responses are never read.
 */
package com.aerospike.connect.esp.outbound.http.grpc.marshaller

import io.grpc.MethodDescriptor
import java.io.ByteArrayInputStream
import java.io.InputStream

class NoopMarshaller : MethodDescriptor.Marshaller<Unit> {
    override fun stream(value: Unit): InputStream {
        // A new empty stream is built on each call, so no stream is shared between calls.
        return ByteArrayInputStream(ByteArray(0))
    }

    override fun parse(stream: InputStream) {
    }

    companion object {
        val INSTANCE: NoopMarshaller = NoopMarshaller()
    }
}
