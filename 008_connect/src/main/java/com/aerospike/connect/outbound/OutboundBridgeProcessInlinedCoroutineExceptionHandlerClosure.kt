/*
 * Gives a coroutine exception handler bound to one exchange, so an uncaught failure in that
 * exchange's coroutine is recorded in the bridge's error registry.
 */
package com.aerospike.connect.outbound

import com.aerospike.connect.outbound.delegate.XdrExchange
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Handles the unexpected exception that occurs in the coroutine context of an exchange.
 */
class OutboundBridgeProcessInlinedCoroutineExceptionHandlerClosure(
    key: CoroutineExceptionHandler.Key,
    private val bridge: OutboundBridge,
    private val xdrExchange: XdrExchange
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The original throwable becomes the cause, and the message embeds the exchange's string
        // form; this handler only records and does not answer the exchange.
        bridge.errorRegistry.record(
            Exception(
                "Unexpected error occurred while processing the request: $xdrExchange",
                exception
            )
        )
    }
}
