/*
 * Turns the configured "refresh" setting into an Elasticsearch client Refresh value by handing the
 * parser, the library's own Refresh deserializer and the setting name to
 * ElasticsearchEnumDeserializerCommon, then casting the result.
 */
package com.aerospike.connect.elasticsearch.outbound.config

import co.elastic.clients.elasticsearch._types.Refresh
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.deser.std.StdDeserializer

object RefreshDeserializer: StdDeserializer<Refresh>(Refresh::class.java) {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Refresh =
        ElasticsearchEnumDeserializerCommon
            .deserialize(p, Refresh._DESERIALIZER, "refresh") as Refresh

}
