/*
 * Wraps a raw byte payload as a gRPC message and supplies the marshaller that passes those bytes
 * to and from a stream unchanged.
 */
package com.aerospike.connect.outbound.grpc.idl

import io.grpc.MethodDescriptor

import java.io.ByteArrayInputStream
import java.io.InputStream

data class ChangeNotificationProcessRequest(
    val payload: ByteArray
) {
    companion object {
        val marshaller = object : MethodDescriptor.Marshaller<ChangeNotificationProcessRequest> {
            override fun stream(value: ChangeNotificationProcessRequest): InputStream {
                return ByteArrayInputStream(value.payload)
            }

            override fun parse(stream: InputStream): ChangeNotificationProcessRequest {
                // Reads the whole stream into memory and does no decoding.
                return ChangeNotificationProcessRequest(stream.readBytes())
            }
        }
    }

    /**
     * Overridden because data class equality compares arrays by reference; comparing payload
     * contents keeps equals consistent with hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ChangeNotificationProcessRequest

        if (!payload.contentEquals(other.payload)) return false

        return true
    }

    override fun hashCode(): Int {
        return payload.contentHashCode()
    }
}
