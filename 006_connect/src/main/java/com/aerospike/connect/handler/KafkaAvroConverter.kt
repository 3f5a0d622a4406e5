package com.aerospike.connect.handler

import org.apache.avro.Schema
import org.apache.avro.generic.GenericData

/**
 * Converts to Kafka-Avro types.
 *
 * @param stringifyKey whether to stringify map keys
 */
class KafkaAvroConverter(stringifyKey: Boolean = false) : AbstractAvroConverter(stringifyKey) {
    /**
     * Returns an Avro array rather than a plain list.
     */
    override fun convertArray(list: List<Any?>, schema: Schema): Any {
        // list.size is only the initial capacity; the array starts empty.
        val array = GenericData.Array<Any>(list.size, schema)
        // Items are inserted at indices 0, 1, 2 in turn, so this is the same as appending.
        list.forEachIndexed { i, item -> array.add(i, convert(item, schema.elementType)) }
        return array
    }
}
