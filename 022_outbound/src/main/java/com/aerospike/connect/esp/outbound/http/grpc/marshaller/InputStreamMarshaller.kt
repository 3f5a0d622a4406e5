/*
 * Passes gRPC message bodies through untouched: stream returns the given InputStream, and parse
 * returns the incoming stream unread.
 */
package com.aerospike.connect.esp.outbound.http.grpc.marshaller

import io.grpc.MethodDescriptor.Marshaller
import java.io.InputStream

class InputStreamMarshaller : Marshaller<InputStream> {
    override fun stream(value: InputStream) = value

    override fun parse(stream: InputStream) = stream

    companion object {
        var INSTANCE = InputStreamMarshaller()
    }
}
