/*
 * Turns a list into a plain Kotlin list, converting each element against the schema's element
 * type.
 */
package com.aerospike.connect.handler

import org.apache.avro.Schema

/**
 * Converts to generic Avro types.
 */
class GenericAvroConverter(stringifyMapKeys: Boolean) : AbstractAvroConverter(stringifyMapKeys) {
    override fun convertArray(list: List<Any?>, schema: Schema): Any = list.map { convert(it, schema.elementType) }
}
