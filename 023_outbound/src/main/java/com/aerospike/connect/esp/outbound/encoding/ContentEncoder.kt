/*
 * Prepares an outgoing request body. When the configured compression is not None and the stream
 * reports more available bytes than the threshold, the body is gzipped into memory and a
 * Content-Encoding header is added; otherwise the stream passes through unchanged. Either way a
 * Content-Length header, read from the resulting stream's available(), is appended, so two headers
 * in with gzip give four out.
 */
package com.aerospike.connect.esp.outbound.encoding

import io.grpc.Drainable
import com.aerospike.connect.esp.outbound.config.Compression
import com.aerospike.connect.esp.outbound.config.EspOutboundDestinationConfig
import com.google.common.base.Preconditions
import com.google.common.io.ByteStreams
import jakarta.inject.Inject
import jakarta.inject.Singleton
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.GZIPOutputStream

@Singleton
class ContentEncoder @Inject constructor(
    private val destinationConfig: EspOutboundDestinationConfig
) {
    fun encode(
        inputStream: InputStream,
        headers: Array<Pair<String, String>>
    ): Pair<InputStream, Array<Pair<String, String>>> {
        // The threshold is exclusive: with a threshold of 1024, a stream reporting exactly 1024
        // available bytes is sent uncompressed.
        val encoded =
            if (destinationConfig.compression != Compression.None &&
                inputStream.available() > destinationConfig.compressionThreshold
            ) {
                if (destinationConfig.compression == Compression.Gzip) {
                    val outputStream = ByteArrayOutputStream()
                    // use closes the gzip stream, which writes its trailer, before toByteArray
                    // runs below; reading the buffer inside the block would leave the trailer out.
                    GZIPOutputStream(outputStream).use { gzipStream ->
                        inputStream.writeToOutputStream(gzipStream)
                    }
                    Pair(ByteArrayInputStream(outputStream.toByteArray()), headers.append(Pair("Content-Encoding", "gzip")))
                } else {
                    // Any compression value other than None and Gzip fails here, but only for
                    // bodies above the threshold.
                    throw Exception("unsupported compression type ${destinationConfig.compression}")
                }
            } else {
                Pair(inputStream, headers)
            }
        return Pair(encoded.first, encoded.second.append(
            Pair("Content-Length", encoded.first.available().toString()))
        )
    }

    /**
     * Returns a new array one longer with the element last; the receiver is left unchanged.
     */
    private inline fun <reified T> Array<T>.append(element: T): Array<T> = Array(this.size + 1) { i ->
        if (i < this.size) {
            this[i]
        } else {
            element
        }
    }

    /**
     * Closes the source stream when done. gRPC Drainable streams copy themselves directly; other
     * streams go through Guava's copy, and a count above Int.MAX_VALUE is rejected with
     * IllegalArgumentException.
     */
    private fun InputStream.writeToOutputStream(outputStream: OutputStream) =
        this.use {
            if (this is Drainable) {
                this.drainTo(outputStream)
            } else {
                val len: Long = ByteStreams.copy(this, outputStream)
                Preconditions.checkArgument(len <= Int.MAX_VALUE, "Message size overflow: %s", len)
                len.toInt()
            }
        }
}
