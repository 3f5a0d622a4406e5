/*
 * A callback that takes no arguments and does nothing.
 */
package com.aerospike.connect.outbound.converter

internal object XdrExchangeConverterCompanionLogClosure : () -> Unit {
    override fun invoke() {
    }
}
