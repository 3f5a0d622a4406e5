/*
 * Carries one XDR ack with its channel, sequence index, log name and optional timer.
 */
package com.aerospike.connect.outbound.tcp.pipeline

import com.aerospike.connect.outbound.XdrAck
import io.netty.channel.ChannelHandlerContext
import com.codahale.metrics.Timer

data class XdrAckItem(
  val index: Long,
  val ctx: ChannelHandlerContext,
  val ack: XdrAck,
  val logName: String,
  private val timer: Timer.Context?
) {
  /**
   * Does nothing without a timer.
   */
  fun close() {
    timer?.stop()
  }
}
