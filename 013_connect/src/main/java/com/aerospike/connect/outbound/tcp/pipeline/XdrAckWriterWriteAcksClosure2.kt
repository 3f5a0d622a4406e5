package com.aerospike.connect.outbound.tcp.pipeline

/**
 * Write ack attempt failure message.
 * @param record XDR record write ack attempt failed for.
 */
internal class XdrAckWriterWriteAcksClosure2(private val record: XdrRecord) : () -> String {
    /**
     * The record's log name is read each time the message is built, not when this closure is
     * created.
     */
    override fun invoke(): String {
        return "${record.logName()} write ack failed"
    }
}
