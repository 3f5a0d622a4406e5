/*
 * Counts down the values a JSON output context still expects, leaving its start and end output to
 * subclasses.
 */
package com.aerospike.connect.handler

import com.fasterxml.jackson.core.JsonGenerator
import java.io.IOException

abstract class AbstractJsonContext(private val rootHandler: JsonRootHandler, private var valuesExpected: Int) {
    abstract @Throws(IOException::class)
    fun writeStart(generator: JsonGenerator)

    abstract @Throws(IOException::class)
    fun writeEnd(generator: JsonGenerator)

    abstract fun fieldNameExpected(): Boolean

    @Throws(IOException::class)
    open fun valueWritten() {
        // At zero the root handler ends this context; a context created with 2 ends after its
        // second value.
        valuesExpected--
        if (valuesExpected == 0) {
            rootHandler.endContext()
        }
    }
}
