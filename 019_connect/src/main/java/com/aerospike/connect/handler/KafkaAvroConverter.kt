/*
 * Converts a list into an Avro generic array by converting each element against the schema's
 * element type, keeping the list's order.
 */
package com.aerospike.connect.handler

import org.apache.avro.Schema
import org.apache.avro.generic.GenericData

class KafkaAvroConverter(stringifyKey: Boolean = false) : AbstractAvroConverter(stringifyKey) {

    override fun convertArray(list: List<Any?>, schema: Schema): Any {
        val ret = GenericData.Array<Any?>(list.size, schema)

        list.forEachIndexed { i, v ->
            ret.add(i, convert(v, schema.elementType))
        }

        return ret
    }
}
