package com.aerospike.connect.outbound.tcp

import com.aerospike.shaded.io.netty.channel.Channel
import com.aerospike.shaded.io.netty.channel.ChannelHandlerContext

fun Channel.logName(): String = this.remoteAddress().toString()

fun ChannelHandlerContext.logName(): String = this.channel().logName()
