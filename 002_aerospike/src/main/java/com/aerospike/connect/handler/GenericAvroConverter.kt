/*
 * Converts Avro array values into a plain Kotlin list, converting each element against the
 * schema's element type.
 */
package com.aerospike.connect.handler

import org.apache.avro.Schema

internal class GenericAvroConverter(stringifyMapKeys: Boolean) : AbstractAvroConverter(stringifyMapKeys) {
    override fun convertArray(list: List<Any?>, schema: Schema): Any {
        return list.map { item -> convert(item, schema.elementType) }
    }
}
