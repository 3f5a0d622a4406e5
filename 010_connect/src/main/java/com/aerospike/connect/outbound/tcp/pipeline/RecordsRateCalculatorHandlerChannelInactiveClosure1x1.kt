/*
 * Supplies the log message text naming the inactive channel being removed, taken from the channel
 * held by the wrapped closure.
 */
package com.aerospike.connect.outbound.tcp.pipeline

import com.aerospike.connect.outbound.tcp.logName

internal class RecordsRateCalculatorHandlerChannelInactiveClosure1x1(
        private val closure: RecordsRateCalculatorHandlerChannelInactiveClosure
) : () -> Any? {
    override fun invoke(): String {
        return "removing inactive channel ${logName(closure.ch)}"
    }
}
