package com.aerospike.connect.handler

import org.apache.avro.Schema

/**
 * A data type converter which supports converting to generic Avro data objects.
 */
class GenericAvroConverter(
    stringifyMapKeys: Boolean
) : AbstractAvroConverter(stringifyMapKeys) {
    /**
     * Each element is converted with the array's element schema, and the result is a List.
     */
    override fun convertArray(list: List<*>, schema: Schema): Any = list.map { convert(it, schema.elementType) }
}
