/*
 * Tracks how many values a JSON container still expects and asks the root handler to end the
 * context once that count reaches zero. Subclasses write the start and end tokens and say whether
 * a field name is due, while this base class turns map keys into field names, stringifying
 * non-string keys only when configured to.
 */
package com.aerospike.connect.handler

import com.fasterxml.jackson.core.JsonGenerator

import java.io.IOException
import java.nio.ByteBuffer
import java.util.Base64

/**
 * Base JsonContext implementation that keeps track of number of written values and automatically ends the context
 * when all expected values are written.
 */
abstract class AbstractJsonContext
    (
        private val rootHandler: JsonRootHandler,
        private var valuesExpected: Int,
        private val stringifyMapKeys: Boolean,
    ) {
    @Throws(IOException::class)
    abstract fun writeStart(generator: JsonGenerator)
    @Throws(IOException::class)
    abstract fun writeEnd(generator: JsonGenerator)

    @Throws(IOException::class)
    open fun valueWritten() {
        // Pre-decrement means a context created expecting 2 values ends on the second call; one
        // created with 0 drops to -1 and never ends here.
        if (--valuesExpected == 0) {
            rootHandler.endContext()
        }
    }

    abstract fun fieldNameExpected(): Boolean

    protected open fun generateFieldName(value: Any?): String {
        if (value is String) {
            return value
        }
        if (stringifyMapKeys) {
            return when (value) {
                null -> "null"
                is ByteArray -> Base64.getEncoder().encodeToString(value)
                is ByteBuffer -> {
                    // Copying out consumes the buffer's remaining bytes, leaving its position at
                    // its limit.
                    val bytes = ByteArray(value.remaining())
                    value.get(bytes)
                    Base64.getEncoder().encodeToString(bytes)
                }
                else -> value.toString()
            }
        }
        throw ContentHandlerException("field name expected, but received ${value?.javaClass} value")
    }

    open fun writeFieldName(payloadGenerator: JsonGenerator, value: Any?) =
        payloadGenerator.writeFieldName(generateFieldName(value))
}
