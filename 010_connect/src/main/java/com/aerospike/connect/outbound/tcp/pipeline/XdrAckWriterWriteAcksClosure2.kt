/*
 * Lazily builds the log message for a record whose ack write failed.
 */
package com.aerospike.connect.outbound.tcp.pipeline

internal
class XdrAckWriterWriteAcksClosure2(
    private val record: XdrRecord,
) : () -> String {
    override fun invoke(): String {
        return "${record.logName()} write ack failed"
    }
}
