package com.aerospike.connect.handler

import com.fasterxml.jackson.core.JsonGenerator

/**
 * JSON [AbstractJsonContext] implementation for arrays (called "lists" in the Aerospike data model).
 */
class JsonArrayContext(rootHandler: JsonRootHandler, size: Int) : AbstractJsonContext(rootHandler, size) {

    /**
     * Arrays never take field names, so every scalar is written as an element, including strings
     * and integers.
     */
    override fun fieldNameExpected(): Boolean = false

    override fun writeStart(generator: JsonGenerator) {
        generator.writeStartArray()
    }

    override fun writeEnd(generator: JsonGenerator) {
        generator.writeEndArray()
    }
}
