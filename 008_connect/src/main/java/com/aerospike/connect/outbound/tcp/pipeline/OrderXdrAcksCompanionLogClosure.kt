/*
 * A singleton no-argument function that does nothing when invoked.
 */
package com.aerospike.connect.outbound.tcp.pipeline

internal object OrderXdrAcksCompanionLogClosure : () -> Unit {
    override fun invoke() {
    }
}
