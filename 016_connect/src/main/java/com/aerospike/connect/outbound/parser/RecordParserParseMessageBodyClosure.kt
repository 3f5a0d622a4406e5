package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.Key
import com.aerospike.connect.handler.ContentHandlerException

/**
 * Lazily builds the message describing why a record could not be parsed.
 */
internal class RecordParserParseMessageBodyClosure(
    private val key: Key,
    private val e: ContentHandlerException,
) : () -> String {
    /**
     * Runs only when invoked, so the text is built only if used.
     */
    override fun invoke(): String {
        // Prefers the cause's message, which holds the underlying failure, and falls back to the
        // wrapper's own.
        return "failed to parse record $key: " + (e.cause?.message ?: e.message)
    }
}
