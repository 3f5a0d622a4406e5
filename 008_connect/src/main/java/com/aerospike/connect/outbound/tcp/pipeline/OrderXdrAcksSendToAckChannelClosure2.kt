/*
 * Builds the failure message for sending to the ack channel, using the cause's message or else the
 * exception's own.
 */
package com.aerospike.connect.outbound.tcp.pipeline

internal class OrderXdrAcksSendToAckChannelClosure2(private val item: XdrAckItem, private val e: Exception) : () -> Any? {
    override fun invoke(): Any? {
        return "${item.logName} sending to ack channel failed, error: ${e.cause?.message ?: e.message}"
    }
}
