/*
 * Passes gRPC message bodies through untouched in both directions, so callers write and read the
 * raw stream themselves instead of a decoded object.
 */
package com.aerospike.connect.esp.outbound.http.grpc.marshaller

import io.grpc.MethodDescriptor
import java.io.InputStream

class InputStreamMarshaller : MethodDescriptor.Marshaller<InputStream> {
    override fun stream(value: InputStream): InputStream {
        return value
    }

    override fun parse(stream: InputStream): InputStream {
        return stream
    }

    companion object {
        var INSTANCE: InputStreamMarshaller = InputStreamMarshaller()
    }
}
