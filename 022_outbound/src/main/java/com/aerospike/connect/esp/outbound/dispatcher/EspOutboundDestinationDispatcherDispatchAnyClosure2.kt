package com.aerospike.connect.esp.outbound.dispatcher

/**
 * Message for a failed dispatch to the given URL.
 */
internal class EspOutboundDestinationDispatcherDispatchAnyClosure2(private val url: String) : () -> Any? {
    /**
     * Builds the message only when invoked, so the URL is formatted only when the message is
     * needed.
     */
    override fun invoke(): Any? = "error dispatching to ${url}"
}
