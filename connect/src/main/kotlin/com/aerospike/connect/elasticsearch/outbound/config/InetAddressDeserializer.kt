package com.aerospike.connect.elasticsearch.outbound.config

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import java.net.InetAddress

/**
 * Reads an IP address or host name as an [InetAddress].
 */
class InetAddressDeserializer : StdDeserializer<InetAddress>(InetAddress::class.java) {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): InetAddress =
        InetAddress.getByName(p.valueAsString)
}
