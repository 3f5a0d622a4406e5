/*
 * Tracks a JSON object inside a list or map bin: the entry count is doubled so key and value each
 * count as one write, and the next write alternates between field name and value.
 */
package com.aerospike.connect.handler

import com.fasterxml.jackson.core.JsonGenerator

class JsonObjectContext(rootHandler: JsonRootHandler, size: Int) :
    AbstractJsonContext(rootHandler, size * 2) {

    private var fieldNameExpected = true

    override fun valueWritten() {
        super.valueWritten()
        // Starts as true, so writes alternate key, value, key, value.
        fieldNameExpected = !fieldNameExpected
    }

    override fun fieldNameExpected(): Boolean {
        return fieldNameExpected
    }

    override fun writeStart(generator: JsonGenerator) {
        generator.writeStartObject()
    }

    override fun writeEnd(generator: JsonGenerator) {
        generator.writeEndObject()
    }

}
