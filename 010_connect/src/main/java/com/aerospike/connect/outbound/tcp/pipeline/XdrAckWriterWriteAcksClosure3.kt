/*
 * Supplies a fixed log message saying ack writing stops because the ack channel is closed.
 */
package com.aerospike.connect.outbound.tcp.pipeline

internal
object XdrAckWriterWriteAcksClosure3 : () -> String {
    override fun invoke(): String {
        return "stopping write acks, ack channel is closed for receiving"
    }
}
