package com.aerospike.connect.outbound.parser

import org.msgpack.core.buffer.MessageBuffer
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/**
 * We can't fully rely on the msgpacks built in String handling
 * because we may encounter invalid data.
 */
class StringDecoder @JvmOverloads constructor(charset: Charset = Charset.forName("UTF8")) {
    /**
     * A CharsetDecoder keeps state between calls and is not thread-safe, so an instance should not
     * be shared across threads.
     */
    private val decoder = charset.newDecoder()
    init {
        // REPLACE puts the replacement character in place of bad bytes, so invalid data decodes
        // instead of throwing.
        decoder.onMalformedInput(CodingErrorAction.REPLACE)
        decoder.onUnmappableCharacter(CodingErrorAction.REPLACE)
    }

    /**
     * Decode a string stored in a message buffer.
     */
    @Throws(CharacterCodingException::class)
    fun decodeBytes(buffer: MessageBuffer): String = decodeBytes(buffer.sliceAsByteBuffer())

    /**
     * Decode a string stored in a byte buffer.
     */
    @Throws(CharacterCodingException::class)
    fun decodeBytes(bytes: ByteBuffer): String = decoder.decode(bytes).toString()
}
