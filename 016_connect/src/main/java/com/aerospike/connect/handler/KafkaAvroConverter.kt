/*
 * Builds Avro arrays by converting each list element with the array's element schema.
 */
package com.aerospike.connect.handler

import org.apache.avro.Schema
import org.apache.avro.generic.GenericData

class KafkaAvroConverter(stringifyKey: Boolean = false) : AbstractAvroConverter(stringifyKey) {

  override fun convertArray(list: List<Any?>, schema: Schema): Any {
    val array = GenericData.Array<Any?>(list.size, schema)
    // Elements are inserted in list order, so each index equals the current array size.
    list.mapIndexed { index, item -> array.add(index, convert(item, schema.elementType)) }
    return array
  }

}
