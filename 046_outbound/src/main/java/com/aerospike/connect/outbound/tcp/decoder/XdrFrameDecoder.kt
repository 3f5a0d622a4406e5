package com.aerospike.connect.outbound.tcp.decoder

import com.aerospike.connect.logging.KotlinLogging
import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.LengthFieldBasedFrameDecoder
import java.nio.ByteOrder

/**
 * Decodes XDR payload frames using netty's LengthFieldBasedFrameDecoder.
 * The decoder:
 * - Reads a 6 byte length field that follows a 2 byte header
 * - Adds a Composite Cumulator which tries to avoid memory copies of message buffers
 * - Copies each extracted frame into a newly allocated buffer
 *
 * @see [io.netty.handler.codec.LengthFieldBasedFrameDecoder]
 * @see [io.netty.buffer.CompositeByteBuf]
 */
class XdrFrameDecoder : LengthFieldBasedFrameDecoder(maxXdrRecordSize, lengthFieldOffset, lengthFieldLength) {
  companion object {
    private val log = KotlinLogging.logger {}

    // Needs 2 bytes offset to skip version, 6 bytes to read size, max is **not** Int.MAX_VALUE
    // The payload buffers coming into this handler may have previous messages frames so must be careful
    const val lengthFieldOffset = 2
    const val lengthFieldLength = 6

    /**
     * Upper bound on a frame's length field, 1 shl 27 = 134217728 bytes. Larger values make the
     * base decoder fail the frame instead of buffering it.
     */
    const val maxXdrRecordSize = (1 shl 27) // 128 MB

    /**
     * Reads the length field as an unsigned big-endian integer.
     * Length adjustments are not applied.
     */
    @Suppress("DuplicatedCode")
    internal fun unadjustedFrameLength(buf: ByteBuf, startOffset: Int, length: Int): Long {
      // Folds the bytes most significant first. For example, bytes 00 00 00 00 01 02 give (1 shl
      // 8) or 2 = 258. Six bytes top out at 2^48 - 1, which fits in a Long without overflow.
      var frameLength: Long
      var offset = startOffset
      val endOffset = offset + length
      frameLength = 0
      while (offset < endOffset) {
        frameLength = frameLength shl 8
        frameLength = frameLength or (buf.getByte(offset).toInt() and 0xFF).toLong()
        offset++
      }
      return frameLength
    }
  }

  init {
    //Override the default cumulator to enabled slice/compositebuf based cumulation
    setCumulator(COMPOSITE_CUMULATOR)
  }


  /**
   * Decodes the specified region of the buffer into an unadjusted frame length, read big-endian
   * regardless of [order]. The state of the buffer is not modified.
   *
   * @param buf    The buffer to read messages from
   * @param offset The start of the length field
   * @param length The number of bytes of the length field
   * @param order  The byte order of the length field
   *
   * @return The decoded frame length
   */
  override fun getUnadjustedFrameLength(buf: ByteBuf, offset: Int, length: Int, order: ByteOrder): Long {
    log.trace { "length=$length, offset=$offset, order=$order" }
    return unadjustedFrameLength(buf, offset, length).also { size ->
      log.trace { "size of xdr payload is $size" }
    }
  }

  @Suppress("MemberVisibilityCanBePrivate")
  override fun extractFrame(ctx: ChannelHandlerContext, buffer: ByteBuf, index: Int, length: Int): ByteBuf {
    // The frame gets its own memory, so it does not share storage with the composite cumulation,
    // which can be discarded on its own.
    val frame = ctx.alloc().buffer(length)
    frame.writeBytes(buffer, index, length)
    return frame
  }

}
