/*
 * Turns record writes and deletes into Avro GenericRecords: a key record built from keySchema in
 * AvroRecordHandler, and a value record that follows the caller's schema for writes or the fixed
 * deleteSchema for deletes. The constructor checks the value schema first. It must be a record,
 * must contain no map or fixed types at any depth, and, when metadataKey is given, must hold a
 * sub-record matching metadataSchema. For each record, recordStart or recordDelete runs first to
 * fill the key builder and create a new value builder. putValue then sets fields, and the key and
 * value getters build the results.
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
 * This class builds key and value records from a given avro schema,
 * with optional metadata recording.
 */
class KafkaAvroRecordHandler(private val valueSchema: Schema,
                             private val metadataKey: String? = null,
                             stringifyMapKeys: Boolean
): AbstractHandler() {
    /**
     * Created once and reused for every record; putKeyMetadata sets namespace, set, userKey and
     * digest on each call, so those fields are overwritten each time.
     */
    private val keyBuilder = GenericRecordBuilder(AvroRecordHandler.keySchema)
    /**
     * Unset until the first recordStart or recordDelete; putValue or the value getter before that
     * fails on the uninitialized property.
     */
    private lateinit var valueBuilder: GenericRecordBuilder
    private val avroConverter = KafkaAvroConverter(stringifyMapKeys)

    init {
        assertSchemaValid(valueSchema, metadataKey)
    }

    val key: GenericRecord get() {
        return keyBuilder.build()
    }

    /**
     * Building checks that each field without a default has been set, so a write missing a
     * required bin fails here and not in putValue.
     */
    val value: GenericRecord get() {
        return valueBuilder.build()
    }

    override fun putValue(name: String, value: Any?) {
        // Names not in the schema are rejected before any conversion is tried.
        val fieldSchema = valueSchema.getField(name)?.schema()
            ?: throw ContentHandlerException("field with name $name not defined in schema")

        try {
            // Conversion errors and type rejections from the builder are both rethrown as
            // ContentHandlerException.
            val fieldValue = avroConverter.convert(value, fieldSchema)
            valueBuilder.set(name, fieldValue)
        } catch (e: Exception) {
            throw ContentHandlerException(e)
        }
    }

    override fun recordStart(key: Key, meta: Metadata, nBins: Int) {
        putKeyMetadata(key, keyBuilder)
        // A new builder per record keeps bins set for the previous record from leaking into this
        // one.
        valueBuilder = GenericRecordBuilder(valueSchema)
        // Must follow the builder creation above, because it writes the metadata field into
        // valueBuilder.
        putWriteMetadata(key, meta)
    }

    private fun putWriteMetadata(key: Key, meta: Metadata) {
        if (metadataKey == null)
            return

        // Looked up again for each record even though init already checked it; the field's schema
        // is the record schema checked against metadataSchema.
        val metaSchema = valueSchema.getField(metadataKey)?.schema()
            ?: throw Exception("Field $metadataKey for metadata missing in schema $valueSchema")

        // metadata record also carries the key fields
        val metaBuilder = GenericRecordBuilder(metaSchema)
        putKeyMetadata(key, metaBuilder)
        metaBuilder.set("msg", "write")
        metaBuilder.set("gen", meta.generation)
        metaBuilder.set("lut", meta.lastUpdateTime)
        metaBuilder.set("exp", meta.expiryTime)
        valueBuilder.set(metadataKey, metaBuilder.build())
    }

    private fun putKeyMetadata(key: Key, recordBuilder: GenericRecordBuilder) {
        recordBuilder.set("namespace", key.namespace)
        recordBuilder.set("set", key.set)
        // The user key is mapped by its Value subtype. Blob keys become ByteBuffers and a missing
        // key is stored as null. Any other subtype fails.
        val userKey = when(val userKey = key.userKey) {
            is Value.StringValue -> userKey.asString
            is Value.LongValue -> userKey.asInteger
            is Value.DoubleValue -> userKey.asDouble
            is Value.BlobValue -> convertBytes(userKey.asBlob)
            null -> null
            else -> throw Exception("invalid user key type: ${userKey.javaClass}")
        }
        recordBuilder.set("userKey", userKey)
        recordBuilder.set("digest", convertBytes(key.digest))
    }

    private fun convertBytes(bytes: ByteArray): ByteBuffer {
        // Wraps without copying, so the buffer shares the key's array.
        return ByteBuffer.wrap(bytes)
    }

    override fun recordDelete(key: Key, durableDelete: Boolean) {
        putKeyMetadata(key, keyBuilder)
        // Delete values always use deleteSchema, whatever the caller's value schema, and carry the
        // key fields plus msg and durable.
        valueBuilder = GenericRecordBuilder(deleteSchema)
        putKeyMetadata(key, valueBuilder)
        valueBuilder.set("msg", "delete")
        valueBuilder.set("durable", durableDelete)
    }

    /**
     * Nothing to finish; the records are built only when the key and value getters are read.
     */
    override fun recordEnd() {
    }

    companion object {

        val deleteSchema: Schema = Schema.createRecord(
            "AerospikeOutboundDelete",
            "Aerospike delete record schema",
            "com.aerospike.connect",
            false, listOf(
                AvroRecordHandler.namespaceField(),
                AvroRecordHandler.setField(),
                AvroRecordHandler.userKeyField(),
                AvroRecordHandler.digestField(),
                AvroRecordHandler.operationField(),
                Schema.Field("durable", Schema.create(Schema.Type.BOOLEAN))
            )
        )

        /**
         * Builds a new schema on each call; it is used only as the expected shape in
         * assertMetadataSchemaValid.
         */
        fun metadataSchema(): Schema = Schema.createRecord(
            "AerospikeOutboundMetadata",
            "Aerospike metadata key schema",
            "com.aerospike.connect",
            false, listOf(
                AvroRecordHandler.namespaceField(),
                AvroRecordHandler.setField(),
                AvroRecordHandler.userKeyField(),
                AvroRecordHandler.digestField(),
                AvroRecordHandler.operationField(),
                Schema.Field("gen", Schema.create(Schema.Type.INT)),
                Schema.Field("lut", Schema.create(Schema.Type.INT)),
                Schema.Field("exp", Schema.create(Schema.Type.INT))
            )
        )

        fun assertSchemaValid(schema: Schema, metadataKey: String?) {
            if (schema.type != Schema.Type.RECORD)
                throw Exception("schema type should be record, but is ${schema.type}")

            assertOnlyValidTypes(schema)

            if (metadataKey != null) {
                val metaSchema = schema.getField(metadataKey)?.schema()
                    ?: throw Exception("metadata schema for field $metadataKey not defined")

                assertMetadataSchemaValid(metaSchema)
            }
        }

        internal fun assertMetadataSchemaValid(schema: Schema) {
            if (schema.type != Schema.Type.RECORD)
                throw Exception("Metadata schema has to be a record type, but is ${schema.type}")

            metadataSchema().fields.forEach { expectedField ->
                val field = schema.getField(expectedField.name())
                // Compares whole Field objects, not just names, so a gen field of type long fails.
                // Extra fields beyond the expected ones pass, since only expected names are
                // checked.
                if (field == null || expectedField != field)
                    throw Exception(
                        "Metadata schema mismatch for field ${expectedField.name()}, " +
                                "expected $expectedField, but is $field"
                    )
            }
        }

        private fun assertOnlyValidTypes(schema: Schema) {
            // Walks the schema recursively through records, unions and array elements. For
            // example, a field typed as a union of null and map is rejected through the union
            // branch.
            when (schema.type) {
                Schema.Type.MAP -> throw Exception("Map type not allowed, has to be record type")
                Schema.Type.RECORD -> {
                    schema.fields.forEach { field ->
                        assertOnlyValidTypes(field.schema())
                    }
                }
                Schema.Type.UNION -> {
                    schema.types.forEach { type ->
                        assertOnlyValidTypes(type)
                    }
                }
                Schema.Type.ARRAY -> assertOnlyValidTypes(schema.elementType)
                Schema.Type.ENUM -> return
                Schema.Type.FIXED -> throw Exception("fixed type not allowed")
                Schema.Type.BOOLEAN -> return
                Schema.Type.LONG -> return
                Schema.Type.STRING -> return
                Schema.Type.INT -> return
                Schema.Type.NULL -> return
                Schema.Type.FLOAT -> return
                Schema.Type.DOUBLE -> return
                Schema.Type.BYTES -> return
            }
        }
    }
}
