/*
 * Array context that opens and closes a JSON array and never expects a field name before a value.
 */
package com.aerospike.connect.handler

import com.fasterxml.jackson.core.JsonGenerator

class JsonArrayContext(generator: JsonRootHandler, numEntries: Int) :
    AbstractJsonContext(generator, numEntries, false) {

    override fun fieldNameExpected(): Boolean = false

    override fun writeStart(generator: JsonGenerator) {
        generator.writeStartArray()
    }

    override fun writeEnd(generator: JsonGenerator) {
        generator.writeEndArray()
    }
}
