/*
 * Adapts a Pulsar function record whose value is a GenericRecord to the connector's
 * IntermediateInboundRecord interface. The Optional key becomes a nullable key, and the value's
 * schema fields are exposed by name.
 */
package com.aerospike.connect.pulsar.inbound.converter

import com.aerospike.connect.inbound.converter.IntermediateInboundRecord
import org.apache.pulsar.client.api.schema.GenericRecord
import org.apache.pulsar.functions.api.Record

class PulsarRecord(private val record: Record<GenericRecord>) : IntermediateInboundRecord {
    override val key: Any? = record.key.orElseGet { null  }
    /**
     * Computed once on first access and then cached. For schema fields a and b, it yields the map
     * {a to value of a, b to value of b}.
     */
    override val value: Any? by lazy {
        val genericRecord = record.value as GenericRecord
        val fields = genericRecord.fields
        fields.associate {
            it.name to genericRecord.getField(it.name)
        }
    }

    override fun getKeyField(fieldName: String?): Any? {
        return null
    }

    override fun getValueField(fieldName: String?): Any? {
        val genericRecord = record.value as GenericRecord
        return genericRecord.getField(fieldName)
    }

    override fun iterateKeyFields(processField: (key: Any, value: Any) -> Unit) {
    }

    /**
     * Visits fields in the order the GenericRecord lists them, passing each name with its value
     * read from the record.
     */
    override fun iterateValueFields(processField: (key: Any, value: Any) -> Unit) {
        val genericRecord = record.value as GenericRecord
        val fields = genericRecord.fields
        for (field in fields) {
            val fieldName = field.name
            processField(fieldName, genericRecord.getField(fieldName))
        }
    }
}
