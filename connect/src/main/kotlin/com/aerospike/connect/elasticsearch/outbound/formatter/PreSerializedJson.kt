package com.aerospike.connect.elasticsearch.outbound.formatter

import co.elastic.clients.json.JsonpMapper
import co.elastic.clients.json.JsonpSerializable
import co.elastic.clients.json.JsonpUtils
import jakarta.json.stream.JsonGenerator

/**
 * A document already formatted as JSON, written into the bulk request as it is.
 */
class PreSerializedJson(private val json: ByteArray) : JsonpSerializable {
    override fun serialize(generator: JsonGenerator, mapper: JsonpMapper) {
        mapper.jsonProvider().createParser(json.inputStream()).use { JsonpUtils.copy(it, generator) }
    }

    override fun toString() = String(json)
}
