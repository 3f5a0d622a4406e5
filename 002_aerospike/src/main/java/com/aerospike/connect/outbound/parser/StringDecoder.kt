/*
 * Decodes MessagePack buffers or NIO byte buffers into strings through one charset decoder, which
 * puts replacement text in place of bad bytes instead of failing.
 */
package com.aerospike.connect.outbound.parser

import org.msgpack.core.buffer.MessageBuffer
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.nio.charset.CodingErrorAction

class StringDecoder @JvmOverloads constructor(charset: Charset = Charset.forName("UTF8")) {

    private val decoder: CharsetDecoder = charset.newDecoder()

    init {
        // With REPLACE, malformed or unmappable input turns into the decoder's replacement string
        // rather than raising an error.
        this.decoder.onMalformedInput(CodingErrorAction.REPLACE)
        this.decoder.onUnmappableCharacter(CodingErrorAction.REPLACE)
    }

    @Throws(CharacterCodingException::class)
    fun decodeBytes(buffer: MessageBuffer): String {
        val byteBuffer: ByteBuffer = buffer.sliceAsByteBuffer()
        return this.decodeBytes(byteBuffer)
    }

    @Throws(CharacterCodingException::class)
    fun decodeBytes(bytes: ByteBuffer): String {
        // decode consumes the buffer from position to limit, and CharsetDecoder instances are not
        // safe for concurrent use.
        val toString : String = this.decoder.decode(bytes).toString()
        return toString;
    }
}
