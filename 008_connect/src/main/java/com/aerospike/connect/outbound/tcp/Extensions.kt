package com.aerospike.connect.outbound.tcp

import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext

// Extensions to netty objects used to tag log lines
fun Channel.logName(): String =
  this.remoteAddress().toString()

/**
 * Tags log lines with the peer's remote address, as for the channel.
 */
fun ChannelHandlerContext.logName(): String =
  this.channel().logName()
