/*
 * Turns one Aerospike record event into an Avro key record and an Avro value record. The
 * constructor checks the value schema first. Then recordStart or recordDelete fills the reused key
 * builder and creates a new value builder, putValue sets bin fields, and getKey and getValue build
 * the results. One of the two start calls must come before putValue or getValue.
 */
package com.aerospike.connect.handler

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.Metadata
import com.aerospike.connect.data.Value
import java.nio.ByteBuffer
import org.apache.avro.Schema
import org.apache.avro.generic.GenericRecord
import org.apache.avro.generic.GenericRecordBuilder

/**
 * RecordHandler implementation to convert an aerospike record to an avro GenericRecord.
 */
open class KafkaAvroRecordHandler(
    private val valueSchema: Schema,
    private val metadataKey: String? = null,
    stringifyMapKeys: Boolean
) : AbstractHandler() {

  companion object {
    /**
     * Shared value schema for deletes: the key fields, the operation field and a boolean durable
     * flag, with no bin fields.
     */
    val deleteSchema = Schema.createRecord(
        "AerospikeOutboundDelete", "Aerospike delete record schema", "com.aerospike.connect", false,
        listOf(
            AvroRecordHandler.namespaceField(),
            AvroRecordHandler.setField(),
            AvroRecordHandler.userKeyField(),
            AvroRecordHandler.digestField(),
            AvroRecordHandler.operationField(),
            Schema.Field("durable", Schema.create(Schema.Type.BOOLEAN))
        )
    )

    /**
     * Builds a new reference schema on each call; assertMetadataSchemaValid compares the metadata
     * field's schema against it.
     */
    fun metadataSchema(): Schema {
      return Schema.createRecord(
          "AerospikeOutboundMetadata", "Aerospike metadata key schema", "com.aerospike.connect", false,
          listOf(
              AvroRecordHandler.namespaceField(),
              AvroRecordHandler.setField(),
              AvroRecordHandler.userKeyField(),
              AvroRecordHandler.digestField(),
              AvroRecordHandler.operationField(),
              Schema.Field("gen", Schema.create(Schema.Type.INT)),
              Schema.Field("lut", Schema.create(Schema.Type.INT)), // lastUpdateTime
              Schema.Field("exp", Schema.create(Schema.Type.INT))  // expiryTime
          )
      )
    }

    /**
     * Throws unless the schema is a record with no map or fixed types anywhere, and, when
     * metadataKey is given, has a matching metadata field.
     */
    fun assertSchemaValid(schema: Schema, metadataKey: String?) {
      if (schema.type != Schema.Type.RECORD) throw Exception("schema type should be record, but is ${schema.type}")
      assertOnlyValidTypes(schema)
      if (metadataKey != null) {
        val metaSchema = schema.getField(metadataKey)?.schema()
            ?: throw Exception("metadata schema for field $metadataKey not defined")
        assertMetadataSchemaValid(metaSchema)
      }
    }

    internal fun assertMetadataSchemaValid(schema: Schema) {
      if (schema.type != Schema.Type.RECORD) throw Exception("Metadata schema has to be a record type, but is ${schema.type}")
      // Each reference field must exist with an equal Field, and extra fields in the given schema
      // are allowed. Example: a metadata record lacking exp fails on exp.
      metadataSchema().fields.forEach {
        val field: Schema.Field? = schema.getField(it.name())
        if (field == null || it != field)
          throw Exception("Metadata schema mismatch for field ${it.name()}, expected $it, but is $field")
      }
    }


    /**
     * Walks the schema recursively through array elements, record fields and union branches, so a
     * union of null and map fails at the map.
     */
    private fun assertOnlyValidTypes(schema: Schema) {
      return when (schema.type) {
        Schema.Type.BOOLEAN,
        Schema.Type.INT,
        Schema.Type.LONG,
        Schema.Type.BYTES,
        Schema.Type.STRING,
        Schema.Type.FLOAT,
        Schema.Type.DOUBLE,
        Schema.Type.NULL,
        Schema.Type.ENUM -> {
        }

        Schema.Type.MAP -> throw Exception("Map type not allowed, has to be record type")
        Schema.Type.ARRAY -> assertOnlyValidTypes(schema.elementType)
        Schema.Type.RECORD -> schema.fields.forEach { assertOnlyValidTypes(it.schema()) }
        Schema.Type.UNION -> schema.types.forEach { assertOnlyValidTypes(it) }
        Schema.Type.FIXED -> throw Exception("fixed type not allowed")
      }
    }
  }

  /**
   * Reused for every record; putKeyMetadata overwrites all its fields each time.
   */
  private val keyBuilder = GenericRecordBuilder(AvroRecordHandler.keySchema)
  /**
   * Replaced on each recordStart or recordDelete, so bin values never carry over; using it before
   * either call throws.
   */
  private lateinit var valueBuilder: GenericRecordBuilder

  private val avroConverter: com.aerospike.connect.handler.KafkaAvroConverter = KafkaAvroConverter(stringifyMapKeys)

  init {
    assertSchemaValid(valueSchema, metadataKey)
  }

  fun getKey(): GenericRecord {
    return keyBuilder.build()
  }

  fun getValue(): GenericRecord {
    return valueBuilder.build()
  }


  /**
   * Unknown bin names and conversion failures both surface as ContentHandlerException, the latter
   * wrapping the cause.
   */
  override fun putValue(name: String, value: Any?) {
    val fieldSchema = valueSchema.getField(name)?.schema()
        ?: throw ContentHandlerException("field with name $name not defined in schema")
    try {
      val fieldValue = avroConverter.convert(value, fieldSchema)
      valueBuilder.set(name, fieldValue)
    } catch (e: Exception) {
      throw ContentHandlerException(e)
    }
  }

  override fun recordStart(key: Key, meta: Metadata, nBins: Int) {
    putKeyMetadata(key, keyBuilder)
    valueBuilder = GenericRecordBuilder(valueSchema)
    putWriteMetadata(key, meta)
  }

  /**
   * When metadataKey is set, builds a nested record holding the key fields, write operation,
   * generation, last update time and expiry.
   */
  private fun putWriteMetadata(key: Key, meta: Metadata) {
    if (metadataKey == null) return
    val metaSchema = valueSchema.getField(metadataKey)?.schema()
        ?: throw Exception("Field $metadataKey for metadata missing in schema $valueSchema")
    val metaBuilder = GenericRecordBuilder(metaSchema)
    putKeyMetadata(key, metaBuilder)
    metaBuilder.set("msg", "write")
    metaBuilder.set("gen", meta.generation)
    metaBuilder["lut"] = meta.lastUpdateTime
    metaBuilder["exp"] = meta.expiryTime
    valueBuilder.set(metadataKey, metaBuilder.build())
  }


  private fun putKeyMetadata(key: Key, recordBuilder: GenericRecordBuilder) {
    recordBuilder["namespace"] = key.namespace
    recordBuilder["set"] = key.set
    // The user key is mapped by its value type: null stays null, blobs become a ByteBuffer, and
    // any other type throws.
    recordBuilder["userKey"] = when {
      key.userKey == null -> null
      key.userKey is Value.StringValue -> key.userKey.asString
      key.userKey is Value.LongValue -> key.userKey.asInteger
      key.userKey is Value.DoubleValue -> key.userKey.asDouble
      key.userKey is Value.BlobValue -> convertBytes(key.userKey.asBlob)
      else -> throw Exception("invalid user key type: ${key.userKey.javaClass}")
    }
    recordBuilder["digest"] = convertBytes(key.digest)
  }

  /**
   * ByteBuffer.wrap shares the array rather than copying it.
   */
  private fun convertBytes(bytes: ByteArray?) = ByteBuffer.wrap(bytes)


  /**
   * After a delete, getValue returns a deleteSchema record rather than a valueSchema record, while
   * the key record is filled as for writes.
   */
  override fun recordDelete(key: Key, durableDelete: Boolean) {
    putKeyMetadata(key, keyBuilder)
    valueBuilder = GenericRecordBuilder(deleteSchema)
    putKeyMetadata(key, valueBuilder)
    valueBuilder["msg"] = "delete"
    valueBuilder["durable"] = durableDelete
  }

  override fun recordEnd() {
    // nothing to do
  }

}
