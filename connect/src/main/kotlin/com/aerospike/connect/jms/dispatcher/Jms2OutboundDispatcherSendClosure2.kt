package com.aerospike.connect.jms.dispatcher

import javax.jms.CompletionListener
import javax.jms.Message
import kotlinx.coroutines.CompletableDeferred

/**
 * Completion listener of a JMS 2.0 asynchronous send: completes the deferred when the broker has the
 * message, or completes it with the send's exception.
 */
class Jms2OutboundDispatcherSendClosure2(
    private val dispatchAckDeferred: CompletableDeferred<Unit>,
) : CompletionListener {
    override fun onCompletion(message: Message?) {
        dispatchAckDeferred.complete(Unit)
    }

    override fun onException(message: Message?, exception: Exception) {
        dispatchAckDeferred.completeExceptionally(Exception(exception))
    }
}
