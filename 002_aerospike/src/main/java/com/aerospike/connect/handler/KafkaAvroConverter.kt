/*
 * Builds Avro arrays as a GenericData.Array bound to the array schema, converting each element
 * against the element type.
 */
package com.aerospike.connect.handler

import org.apache.avro.Schema
import org.apache.avro.generic.GenericData

internal class KafkaAvroConverter(stringifyKey: Boolean = false) : AbstractAvroConverter(stringifyKey) {
    override fun convertArray(list: List<Any?>, schema: Schema): Any {
        // Capacity is preset to the list size; add(i, ...) appends in order because i always
        // equals the current size.
        val array = GenericData.Array<Any?>(list.size, schema)
        list.forEachIndexed { i, value -> array.add(i, convert(value, schema.elementType)) }
        return array
    }
}
