/*
 * Base for a JSON container being written: subclasses emit its start and end tokens, and a
 * countdown of expected values decides when rootHandler closes it.
 */
package com.aerospike.connect.handler

import com.fasterxml.jackson.core.JsonGenerator
import java.io.IOException

abstract class AbstractJsonContext(
    private val rootHandler: JsonRootHandler,
    private var valuesExpected: Int,
) {
    abstract fun fieldNameExpected(): Boolean

    @Throws(IOException::class)
    abstract fun writeStart(generator: JsonGenerator)

    @Throws(IOException::class)
    abstract fun writeEnd(generator: JsonGenerator)

    @Throws(IOException::class)
    open fun valueWritten() {
        --valuesExpected
        // Only an exact zero ends the context, so one created expecting zero values is never ended
        // here.
        if (valuesExpected == 0) rootHandler.endContext()
    }
}
