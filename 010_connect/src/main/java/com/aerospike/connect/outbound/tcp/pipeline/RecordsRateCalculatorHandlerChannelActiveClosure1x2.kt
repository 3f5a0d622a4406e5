/*
 * Supplies the log message text saying the wrapped closure's channel is already registered, naming
 * that channel through logName.
 */
package com.aerospike.connect.outbound.tcp.pipeline

import com.aerospike.connect.outbound.tcp.logName

internal class RecordsRateCalculatorHandlerChannelActiveClosure1x2(
        private val closure: RecordsRateCalculatorHandlerChannelActiveClosure
) : () -> Any? {
    override fun invoke(): String {
        return "channel ${logName(closure.ch)} already registered"
    }
}
