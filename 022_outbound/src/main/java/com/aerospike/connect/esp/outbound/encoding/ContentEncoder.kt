/*
 * Builds the body and headers of an HTTP request. When compression is configured and the stream
 * reports more bytes than the threshold, the body is gzipped into memory and a Content-Encoding
 * header is added. Content-Length is then appended in either case, taken from `available()` of the
 * stream that is returned. New header arrays are built rather than changing the caller's array.
 */
package com.aerospike.connect.esp.outbound.encoding

import com.aerospike.connect.esp.outbound.config.Compression
import com.aerospike.connect.esp.outbound.config.EspOutboundDestinationConfig
import com.google.common.base.Preconditions
import com.google.common.io.ByteStreams
import io.grpc.Drainable
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.GZIPOutputStream
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Prepares the content for an HTTP request. For example, applies compression
 * if configured.
 */
@Singleton
class ContentEncoder @Inject constructor(
    private val destinationConfig: EspOutboundDestinationConfig,
) {

    /**
     * Encodes the content.
     * @param headers Current headers.
     * @return Encoded InputStream and the new headers.
     */
    fun encode(
        inputStream: InputStream,
        headers: Array<Pair<String, String>>,
    ): Pair<InputStream, Array<Pair<String, String>>> {
        // The size test uses `available()` and is strictly greater-than: with a threshold of 1024,
        // a stream reporting 2000 bytes is compressed and one reporting 1024 is not.
        val (compressedContent, headersWithContentEncoding) =
            if (destinationConfig.compression != Compression.None &&
                inputStream.available() > destinationConfig.compressionThreshold
            ) {
                when (destinationConfig.compression) {
                    Compression.Gzip -> {
                        val byteArrayOutputStream = ByteArrayOutputStream()
                        val gzipStream = GZIPOutputStream(byteArrayOutputStream)
                        // `use` closes the gzip stream, which writes its trailer, so the buffer
                        // holds complete gzip data before `toByteArray()` reads it.
                        gzipStream.use {
                            writeToOutputStream(inputStream, it)
                        }

                        val compressedContent = ByteArrayInputStream(byteArrayOutputStream.toByteArray())

                        val newHeaders = append(headers, "Content-Encoding" to "gzip")

                        compressedContent to newHeaders
                    }

                    else -> {
                        // Available options already explored.
                        throw Exception(
                            "unsupported compression type ${destinationConfig.compression}",
                        )
                    }
                }
            } else {
                // Below the threshold, the original stream and headers go on unchanged.
                inputStream to headers
            }

        // On the gzip path this length is exact, because `ByteArrayInputStream.available()`
        // returns the bytes that remain to be read.
        val headersWithContentLength = append(
            headersWithContentEncoding, "Content-Length" to compressedContent.available().toString(),
        )

        return compressedContent to headersWithContentLength
    }

    /**
     * Copies the array into one that is one slot longer with the element last, so 2 headers become
     * 3; `reified` lets `Array(...)` create an array of type T.
     */
    private inline fun <reified T> append(arr: Array<T>, element: T): Array<T> {
        return Array(arr.size + 1) { i -> if (i < arr.size) arr[i] else element }
    }

    /**
     * Closes the input when done, and lets a gRPC `Drainable` write itself directly.
     */
    private fun writeToOutputStream(message: InputStream, outputStream: OutputStream): Int {
        message.use {
            return if (message is Drainable) {
                message.drainTo(outputStream)
            } else {
                val written = ByteStreams.copy(message, outputStream)
                // Rejects copies longer than `Int.MAX_VALUE` so the `toInt()` below cannot
                // overflow.
                Preconditions.checkArgument(
                    written <= Int.MAX_VALUE,
                    "Message size overflow: %s",
                    written,
                )
                return written.toInt()
            }
        }
    }
}
