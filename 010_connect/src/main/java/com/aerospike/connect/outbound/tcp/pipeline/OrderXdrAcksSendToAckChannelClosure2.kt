/*
 * Builds a send-failure message, using the cause's message when there is one and otherwise the
 * exception's own.
 */
package com.aerospike.connect.outbound.tcp.pipeline

internal class OrderXdrAcksSendToAckChannelClosure2(
    private val record: XdrRecord,
    private val e: Exception
) : Function0<String> {
    override fun invoke(): String {
        return "${record.logName()} sending to ack channel failed, error: ${e.cause?.message ?: e.message}"
    }
}
