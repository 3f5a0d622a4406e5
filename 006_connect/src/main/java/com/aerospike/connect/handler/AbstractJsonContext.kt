/*
 * Base for JSON collection contexts, which count down the values still expected and ask the root
 * handler to end the context once none remain. It also turns map keys into JSON field names,
 * writing non-string keys as text only when stringifyMapKeys is set.
 */
package com.aerospike.connect.handler

import com.fasterxml.jackson.core.JsonGenerator
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Base64

abstract class AbstractJsonContext(
    private val rootHandler: JsonRootHandler,
    private var valuesExpected: Int,
    private val stringifyMapKeys: Boolean
) {

    @Throws(IOException::class)
    open fun valueWritten() {
        --valuesExpected
        // With 2 expected, the second call brings the count to 0 and ends the context once.
        if (valuesExpected == 0) {
            rootHandler.endContext()
        }
    }

    protected open fun generateFieldName(value: Any?): String {
        if (value is String) {
            return value
        }
        if (stringifyMapKeys) {
            return when (value) {
                null -> "null"
                is ByteArray -> Base64.getEncoder().encodeToString(value)
                is ByteBuffer -> {
                    // Consumes the buffer's remaining bytes
                    val data = ByteArray(value.remaining())
                    value.get(data)
                    Base64.getEncoder().encodeToString(data)
                }

                else -> value.toString()
            }
        }
        // A non-string key with stringifyMapKeys off is rejected.
        throw ContentHandlerException(
            "field name expected, but received ${value?.javaClass} value"
        )
    }

    open fun writeFieldName(payloadGenerator: JsonGenerator, value: Any?) {
        payloadGenerator.writeFieldName(generateFieldName(value))
    }

    @Throws(IOException::class)
    abstract fun writeStart(generator: JsonGenerator)

    @Throws(IOException::class)
    abstract fun writeEnd(generator: JsonGenerator)

    abstract fun fieldNameExpected(): Boolean
}
