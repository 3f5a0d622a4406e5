/*
 * Object context that switches between expecting a field name and a value after each write, and
 * opens and closes a JSON object.
 */
package com.aerospike.connect.handler

import com.fasterxml.jackson.core.JsonGenerator

/**
 * Twice the entry count goes to the base class, because each entry's name and value are counted as
 * separate writes.
 */
internal class JsonObjectContext(rootHandler: JsonRootHandler, size: Int) : AbstractJsonContext(rootHandler, 2 * size) {
    private var fieldNameExpected = true

    override fun valueWritten() {
        super.valueWritten()
        // Starts true, so writes alternate name, value, name; after two writes a name is expected
        // again.
        fieldNameExpected = !fieldNameExpected
    }

    override fun fieldNameExpected(): Boolean = fieldNameExpected

    override fun writeStart(generator: JsonGenerator) = generator.writeStartObject()

    override fun writeEnd(generator: JsonGenerator) = generator.writeEndObject()

}
