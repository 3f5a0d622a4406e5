/*
 * Resumes a coroutine that is waiting for data once the channel signals that it is readable.
 */
package com.aerospike.connect.outbound.io

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.xnio.ChannelListener
import org.xnio.channels.StreamSourceChannel
import org.xnio.channels.SuspendableReadChannel

internal class ReadResumeListener(
    private val continuation: Continuation<Unit>
) : ChannelListener<StreamSourceChannel> {
    /**
     * Reads are suspended and the listener is removed, so it resumes the coroutine only once.
     */
    override fun handleEvent(channel: StreamSourceChannel) {
        (channel as SuspendableReadChannel).suspendReads()
        continuation.resume(Unit)
        channel.readSetter.set(null)
    }
}
