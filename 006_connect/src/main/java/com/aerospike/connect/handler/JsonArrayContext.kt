package com.aerospike.connect.handler

import com.fasterxml.jackson.core.JsonGenerator

class JsonArrayContext(rootHandler: JsonRootHandler, size: Int) :
    AbstractJsonContext(rootHandler, size, false) {

    override fun fieldNameExpected(): Boolean = false

    override fun writeStart(generator: JsonGenerator) {
        generator.writeStartArray()
    }

    override fun writeEnd(generator: JsonGenerator) {
        generator.writeEndArray()
    }
}
