/*
 * Converts gRPC message bodies to and from Kotlin strings as UTF-8, reading the whole stream
 * before decoding.
 */
package com.aerospike.connect.esp.outbound.http.grpc.marshaller

import io.grpc.MethodDescriptor
import com.google.common.io.ByteStreams
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets

class StringMarshaller : MethodDescriptor.Marshaller<String> {
    override fun stream(value: String): InputStream {
        return value.toByteArray(StandardCharsets.UTF_8).inputStream()
    }

    override fun parse(stream: InputStream): String {
        return try {
            // The entire body is buffered in memory first. Malformed UTF-8 bytes become
            // replacement characters instead of raising an error.
            String(ByteStreams.toByteArray(stream), StandardCharsets.UTF_8)
        } catch (ex: IOException) {
            // parse cannot declare checked exceptions, so the IOException is wrapped and rethrown
            // unchecked.
            throw RuntimeException(ex)
        }
    }

    companion object {
        var INSTANCE: StringMarshaller = StringMarshaller()
    }
}
