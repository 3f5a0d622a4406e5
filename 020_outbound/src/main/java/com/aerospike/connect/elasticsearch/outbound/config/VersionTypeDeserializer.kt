/*
 * Turns the configured "version-type" setting into an Elasticsearch client VersionType by handing
 * the parser, the library's VersionType deserializer and the setting name to
 * ElasticsearchEnumDeserializerCommon, then casting the result.
 */
package com.aerospike.connect.elasticsearch.outbound.config

import co.elastic.clients.elasticsearch._types.VersionType
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.deser.std.StdDeserializer

object VersionTypeDeserializer: StdDeserializer<VersionType>(VersionType::class.java) {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): VersionType =
        ElasticsearchEnumDeserializerCommon
            .deserialize(p, VersionType._DESERIALIZER, "version-type") as VersionType

}
