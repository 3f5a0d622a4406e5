/*
 * Runs one XDR exchange through the bridge as the suspend function of a CoroutineScope. It records
 * payload size, parses the exchange into metadata and dispatches while holding the rate limiter,
 * then passes it to the bridge's skip, missing-config-skip, success or exception handler, and
 * always reports completion with whatever metadata was parsed.
 */
package com.aerospike.connect.outbound

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.outbound.delegate.XdrExchange
import kotlinx.coroutines.CoroutineScope

internal class OutboundBridgeProcessClosure2(
    private val xdrExchange: XdrExchange,
    private val bridge: OutboundBridge
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // use closes the exchange once the finally block's handleCompletion call has returned.
        xdrExchange.use { exchange ->
            var xdrRecordMetadata: XdrRecordMetadata? = null
            try {
                bridge.xdrPayloadSize.update(exchange.requestMetadata.requestContentLength)
                // The timer context is taken before the rate-limited section, so that section is
                // timed too; the inner finally stops it on every path.
                val timingContext = bridge.outboundMetrics.responseTimer
                try {
                    bridge.rateLimiter.accessResource {
                        val (metadata, dispatches) = bridge.xdrExchangeConverter.parse(exchange)
                        if (dispatches.isEmpty()) {
                            throw AssertionError("dispatches is empty for $metadata")
                        }

                        val validDispatches = dispatches.filter { !it.shouldSkipDispatch() }
                        // Stored before any handler runs so handleCompletion sees it even if
                        // dispatching throws; it stays null when parse fails.
                        xdrRecordMetadata = metadata

                        if (validDispatches.isEmpty()) {
                            // No valid dispatches, either a skip or a missing config skip
                            if (dispatches.any { it.isMissingConfigSkip() }) {
                                // Example: a missing-config skip plus a plain skip gives no valid
                                // dispatches, and one is missing-config, so this branch runs; two
                                // plain skips go to handleSkip.
                                bridge.handleMissingConfigSkip(exchange, metadata)
                            } else {
                                bridge.handleSkip(exchange, metadata)
                            }
                        } else {
                            bridge.dispatch(exchange.requestMetadata, metadata, validDispatches)
                            // Success is reported only after dispatch returns, so a failed
                            // dispatch reaches handleException instead.
                            bridge.handleSuccess(exchange)
                        }
                    }
                } catch (exception: Exception) {
                    bridge.handleException(exception, exchange)
                } finally {
                    timingContext.stop()
                }
            } catch (exception: Exception) {
                // This catch covers failures from the payload-size update, the timer lookup and
                // the inner handleException.
                bridge.handleException(exception, exchange)
            } finally {
                bridge.handleCompletion(xdrRecordMetadata, exchange)
            }
        }
    }
}
