/*
 * Supplies the log message text saying the wrapped closure's inactive channel was not registered,
 * naming that channel through logName.
 */
package com.aerospike.connect.outbound.tcp.pipeline

import com.aerospike.connect.outbound.tcp.logName

internal class RecordsRateCalculatorHandlerChannelInactiveClosure1x2(
        private val closure: RecordsRateCalculatorHandlerChannelInactiveClosure
) : () -> Any? {
    override fun invoke(): String {
        return "inactive channel ${logName(closure.ch)}, not registered"
    }
}
