/*
 * Logs at trace level how many items are acked and their indexes, under the first item's log name;
 * the list must be non-empty.
 */
package com.aerospike.connect.outbound.tcp.pipeline

internal class OrderXdrAcksTriggerAckSendClosure2(private val list: List<XdrAckItem>) : () -> Unit {
    override fun invoke() {
        val ids = list.map { it.index }
        val item = list[0]
        OrderXdrAcks.log.trace { "${item.logName} acking ${list.size} records - $ids" }
    }
}
