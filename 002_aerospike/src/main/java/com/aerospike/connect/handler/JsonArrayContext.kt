/*
 * Array context for streaming JSON output: it never expects a field name, and it opens and closes
 * a JSON array through the generator.
 */
package com.aerospike.connect.handler

import com.fasterxml.jackson.core.JsonGenerator

internal class JsonArrayContext(rootHandler: JsonRootHandler, size: Int) : AbstractJsonContext(rootHandler, size) {
    override fun fieldNameExpected(): Boolean {
        return false
    }

    override fun writeStart(generator: JsonGenerator) {
        generator.writeStartArray()
    }

    override fun writeEnd(generator: JsonGenerator) {
        generator.writeEndArray()
    }
}
