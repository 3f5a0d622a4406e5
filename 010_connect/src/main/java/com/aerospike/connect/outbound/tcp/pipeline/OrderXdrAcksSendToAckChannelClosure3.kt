/*
 * Builds the log text saying a record is being sent to the ack channel.
 */
package com.aerospike.connect.outbound.tcp.pipeline

internal class OrderXdrAcksSendToAckChannelClosure3(private val record: XdrRecord) : Function0<String> {
    override fun invoke(): String {
        return "${record.logName()} sending to ack channel"
    }
}
