/*
 * Labels Netty channels and handler contexts in log lines by their remote address string.
 */
package com.aerospike.connect.outbound.tcp

import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext

fun Channel.logName(): String = this.remoteAddress().toString()

fun ChannelHandlerContext.logName(): String = this.channel().logName()
