/*
 * Builds the trace text for an ack item's record being added, only when invoked.
 */
package com.aerospike.connect.outbound.tcp.pipeline

internal class OrderXdrAcksAddClosure2(private val item: XdrAckItem) : Function0<String> {
    override fun invoke(): String {
        return "${item.logName()} adding record"
    }
}
