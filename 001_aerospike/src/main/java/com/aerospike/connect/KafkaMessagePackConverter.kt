/*
 * Lets Kafka Connect read MessagePack-encoded record keys and values. configure records whether
 * this instance handles keys, and toConnectData passes the bytes to one shared
 * MessagePackConverter. The result is returned with a null schema, and writing back to bytes is
 * not supported.
 */
package com.aerospike.connect

import com.aerospike.connect.inbound.converter.MessagePackConverter
import com.fasterxml.jackson.databind.ObjectMapper
import org.apache.kafka.connect.data.Schema
import org.apache.kafka.connect.data.SchemaAndValue
import org.apache.kafka.connect.storage.Converter
import org.msgpack.jackson.dataformat.MessagePackFactory

class KafkaMessagePackConverter : Converter {
    private var isKey = false

    override fun configure(configs: MutableMap<String, *>, isKey: Boolean) {
        this.isKey = isKey
    }

    override fun fromConnectData(topic: String, schema: Schema?, value: Any?): ByteArray {
        throw UnsupportedOperationException()
    }

    override fun toConnectData(topic: String, value: ByteArray?): SchemaAndValue {
        // A null payload gives a null value rather than an exception. Otherwise isKey, set in
        // configure, picks between key decoding and operation decoding.
        val retVal =
            value?.let { if (isKey) msgpackConverter.convertKey(it) else msgpackConverter.convertValue(it) }
        return SchemaAndValue(null, retVal)
    }

    companion object {
        private val msgpackConverter =
            MessagePackConverter(ObjectMapper(MessagePackFactory()))
    }
}
