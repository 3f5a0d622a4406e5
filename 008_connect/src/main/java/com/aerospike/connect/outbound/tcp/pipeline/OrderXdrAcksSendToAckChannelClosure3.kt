/*
 * Supplies the message, prefixed with the item's log name, for sending to the ack channel.
 */
package com.aerospike.connect.outbound.tcp.pipeline

internal class OrderXdrAcksSendToAckChannelClosure3(private val item: XdrAckItem) : () -> Any? {
    override fun invoke(): Any? {
        return "${item.logName} sending to ack channel"
    }
}
