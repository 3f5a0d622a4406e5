/*
 * Wraps a Pulsar Functions record whose value is a GenericRecord so the shared inbound conversion
 * code can read it as an IntermediateInboundRecord. The key is read once when the wrapper is
 * built. Value fields are read straight from the GenericRecord, by name or by iterating its
 * fields, and the whole value map is built only when first requested.
 */
package com.aerospike.connect.pulsar.inbound.converter

import com.aerospike.connect.inbound.converter.IntermediateInboundRecord
import org.apache.pulsar.client.api.schema.GenericRecord
import org.apache.pulsar.functions.api.Record

class PulsarRecord(private val record: Record<GenericRecord>) : IntermediateInboundRecord {

    /**
     * An empty Optional key becomes null.
     */
    override val key: Any? = record.key.orElseGet { null }

    /**
     * Built once on first access and then cached. If two fields share a name, associate keeps the
     * value of the last one.
     */
    override val value: Any? by lazy {
        val genericRecord = record.value as GenericRecord
        genericRecord.fields.associate { it.name to genericRecord.getField(it) }
    }

    override fun getKeyField(fieldName: String?): Any? {
        return null
    }

    override fun getValueField(fieldName: String?): Any? {
        return (record.value as GenericRecord).getField(fieldName)
    }

    override fun iterateKeyFields(processField: (Any?, Any?) -> Unit) {
    }

    override fun iterateValueFields(processField: (Any?, Any?) -> Unit) {
        val genericRecord = record.value as GenericRecord
        genericRecord.fields.forEach { field ->
            val fieldName = field.name
            processField(fieldName, genericRecord.getField(fieldName))
        }
    }
}
