/*
 * Supplies a log message saying the item, named by its log name, is being added.
 */
package com.aerospike.connect.outbound.tcp.pipeline

internal class OrderXdrAcksAddClosure2(private val item: XdrAckItem) : () -> Any? {
    override fun invoke(): Any? {
        return "${item.logName} adding record"
    }
}
