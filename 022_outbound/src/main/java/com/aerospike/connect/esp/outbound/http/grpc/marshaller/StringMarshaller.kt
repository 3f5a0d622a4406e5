/*
 * Converts gRPC messages between String and UTF-8 bytes, encoding the whole string on stream and
 * decoding the entire input on parse.
 */
package com.aerospike.connect.esp.outbound.http.grpc.marshaller

import com.google.common.base.Charsets
import com.google.common.io.ByteStreams
import io.grpc.MethodDescriptor.Marshaller
import java.io.IOException
import java.io.InputStream

class StringMarshaller : Marshaller<String> {
    override fun stream(value: String): InputStream = value.toByteArray(Charsets.UTF_8).inputStream()

    override fun parse(stream: InputStream): String {
        return try {
            ByteStreams.toByteArray(stream).toString(Charsets.UTF_8)
        } catch (ex: IOException) {
            // A read failure is rethrown as a RuntimeException that wraps the IOException, so
            // callers get an unchecked error.
            throw RuntimeException(ex)
        }
    }

    companion object {
        var INSTANCE = StringMarshaller()
    }
}
