/*
 * Object context that writes JSON braces and counts each pair as two entries, so 3 pairs give 6.
 */
package com.aerospike.connect.handler

import com.fasterxml.jackson.core.JsonGenerator

class JsonObjectContext(generator: JsonRootHandler, numEntries: Int, stringifyKeys: Boolean) : AbstractJsonContext(generator, numEntries * 2, stringifyKeys) {
    private var fieldNameExpected = true

    override fun valueWritten() {
        super.valueWritten()
        // The flag starts true and flips after each write, so writes alternate between field name
        // and value.
        fieldNameExpected = !fieldNameExpected
    }

    override fun fieldNameExpected(): Boolean = fieldNameExpected

    override fun writeStart(generator: JsonGenerator) {
        generator.writeStartObject()
    }

    override fun writeEnd(generator: JsonGenerator) {
        generator.writeEndObject()
    }
}
