/*
 * Runs XdrFrameDecoder inside a Netty EmbeddedChannel to check that it rebuilds whole messages
 * from reads that split and join them, and that it rejects a frame whose declared size is too
 * large.
 */
package com.aerospike.connect.outbound.tcp

import com.aerospike.client.Bin
import com.aerospike.client.Key
import com.aerospike.client.Value
import com.aerospike.client.command.WireMessage
import com.aerospike.connect.outbound.tcp.decoder.XdrFrameDecoder
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.embedded.EmbeddedChannel
import io.netty.handler.codec.TooLongFrameException
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class XdrFrameDecoderTest {
    /**
     * One small encoded write, used both as whole frames and in pieces.
     */
    private val message = WireMessage.encode(Key("test", "a", Value.get("k")), listOf(Bin("b", Value.get(1L))), false, 1, 0, 0)

    /**
     * Copies out the readable bytes, which moves the reader index to the end.
     */
    private fun ByteBuf.bytes() = ByteArray(readableBytes()).also { readBytes(it) }

    @Test
    fun `frames split or joined on the wire come out whole, and an oversized frame is refused`() {
        val channel = EmbeddedChannel(XdrFrameDecoder())
        // The first read holds one whole message plus the first 10 bytes of the next. The decoder
        // should emit the first message and keep the 10 bytes until the rest arrives.
        channel.writeInbound(Unpooled.wrappedBuffer(message + message.copyOf(10)))
        // The rest of the second message completes the frame that was held back.
        channel.writeInbound(Unpooled.wrappedBuffer(message.copyOfRange(10, message.size)))
        assertContentEquals(message, channel.readInbound<ByteBuf>().bytes())
        assertContentEquals(message, channel.readInbound<ByteBuf>().bytes())
        // No third frame: the two reads held exactly two messages.
        assertNull(channel.readInbound<ByteBuf>())

        // A size field past the 128 MB limit.
        val oversized = message.copyOf().also { it[2] = 1 }
        // A new channel, so nothing buffered by the first channel affects this frame.
        assertFailsWith<TooLongFrameException> { EmbeddedChannel(XdrFrameDecoder()).writeInbound(Unpooled.wrappedBuffer(oversized)) }
    }
}
