/*
 * Supplies the log message text naming the channel being added, taken from the channel held by the
 * wrapped closure.
 */
package com.aerospike.connect.outbound.tcp.pipeline

import com.aerospike.connect.outbound.tcp.logName

internal class RecordsRateCalculatorHandlerChannelActiveClosure1x1(
        private val closure: RecordsRateCalculatorHandlerChannelActiveClosure
) : () -> Any? {
    override fun invoke(): String {
        return "adding channel ${logName(closure.ch)}"
    }
}
