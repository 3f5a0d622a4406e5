/*
 * Turns byte buffers into strings with a charset decoder that replaces malformed or unmappable
 * input instead of throwing; the MessageBuffer overload views the buffer as a ByteBuffer and uses
 * the ByteBuffer path.
 */
package com.aerospike.connect.outbound.parser

import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.nio.charset.CodingErrorAction
import org.msgpack.core.buffer.MessageBuffer

class StringDecoder @JvmOverloads constructor(charset: Charset = Charset.forName("UTF8")) {
    /**
     * CharsetDecoder keeps state and is not meant for concurrent use, so one instance should not
     * be shared across threads.
     */
    private val decoder: CharsetDecoder = charset.newDecoder()

    init {
        decoder.onMalformedInput(CodingErrorAction.REPLACE)
        decoder.onUnmappableCharacter(CodingErrorAction.REPLACE)
    }

    fun decodeBytes(buffer: MessageBuffer): String {
        // decode a ByteBuffer view of the message buffer
        val bytes = buffer.sliceAsByteBuffer()
        return decodeBytes(bytes)
    }

    fun decodeBytes(bytes: ByteBuffer): String {
        return decoder.decode(bytes).toString()
    }
}
