/*
 * Turns one Aerospike change event into an Avro key record and an Avro value record. recordStart
 * or recordDelete must be called first, because it writes the key fields and creates the value
 * builder. putValue then converts and stores named bins, and getKey and getValue build the
 * results. The key builder is reused across records, while the value builder is replaced for each
 * record. For writes, metadata is nested under the optional metadataKey field; for deletes, the
 * whole value is a metadata record.
 */
package com.aerospike.connect.handler

import com.aerospike.connect.aerospike.AerospikeOperation
import com.aerospike.connect.data.Key
import com.aerospike.connect.data.Metadata
import com.aerospike.connect.data.Value
import java.nio.ByteBuffer
import org.apache.avro.Schema
import org.apache.avro.generic.GenericRecord
import org.apache.avro.generic.GenericRecordBuilder

open class KafkaAvroRecordHandler(
    private val valueSchema: Schema,
    private val metadataKey: String? = null,
    stringifyMapKeys: Boolean
) : AbstractHandler() {

    private val keyBuilder = GenericRecordBuilder(AvroRecordHandler.keySchema)
    /**
     * Set only by recordStart or recordDelete, so putValue or getValue before either of them
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var valueBuilder: GenericRecordBuilder

    private val avroConverter = KafkaAvroConverter(stringifyMapKeys)

    init {
        // Rejects a bad schema when the handler is built, not on the first record.
        assertSchemaValid(valueSchema, metadataKey)
    }

    fun getKey(): GenericRecord {
        return keyBuilder.build()
    }

    fun getValue(): GenericRecord {
        return valueBuilder.build()
    }

    override fun putValue(name: String, value: Any?) {
        // A bin whose name is not in the value schema is rejected before any conversion is tried.
        val valueField = valueSchema.getField(name)?.schema() ?: throw ContentHandlerException(
            "field with name $name not defined in schema"
        )

        // Any conversion or builder failure, such as a type mismatch, is rethrown as
        // ContentHandlerException.
        try {
            val fieldValue = avroConverter.convert(value, valueField)
            valueBuilder.set(name, fieldValue)
        } catch (e: Exception) {
            throw ContentHandlerException(e)
        }
    }

    override fun recordStart(metadata: Metadata) {
        putKeyMetadata(metadata.key, keyBuilder)

        // A fresh builder per record keeps bins from the previous record out of this one.
        valueBuilder = GenericRecordBuilder(valueSchema)

        // The metadata field is looked up again here, though the constructor already checked that
        // it exists.
        if (metadataKey != null) {
            val metadataSchema = valueSchema.getField(metadataKey)?.schema()
                ?: throw Exception("Field $metadataKey for metadata missing in schema $valueSchema")

            val metaValueBuilder = GenericRecordBuilder(metadataSchema)
            putMetadata(metadata, metaValueBuilder)
            valueBuilder.set(metadataKey, metaValueBuilder.build())
        }
    }

    override fun recordDelete(metadata: Metadata) {
        putKeyMetadata(metadata.key, keyBuilder)

        // A delete carries no bins, so the value uses the fixed metadata schema instead of
        // valueSchema, and later putValue calls are checked against valueSchema but set on this
        // builder.
        valueBuilder = GenericRecordBuilder(metadataSchema())
        putKeyMetadata(metadata.key, valueBuilder)
        putMetadata(metadata, valueBuilder)
    }

    /**
     * Nothing to finish, because callers read the results through getKey and getValue.
     */
    override fun recordEnd() {
    }

    companion object {
        fun metadataSchema(): Schema {
            return Schema.createRecord(
                "AerospikeOutboundMetadata",
                "Aerospike metadata key schema",
                "com.aerospike.connect",
                false,
                listOf(
                    AvroRecordHandler.namespaceField(), AvroRecordHandler.setField(),
                    AvroRecordHandler.userKeyField(), AvroRecordHandler.digestField(),
                    AvroRecordHandler.operationField(), AvroRecordHandler.durableDeleteField(),
                    AvroRecordHandler.generationField(), AvroRecordHandler.lutField(),
                    AvroRecordHandler.expiryField()
                )
            )
        }

        fun assertSchemaValid(schema: Schema, metadataKey: String?) {
            if (schema.type != Schema.Type.RECORD) {
                throw Exception("schema type should be record, but is ${schema.type}")
            }

            assertOnlyValidTypes(schema)

            if (metadataKey != null) {
                val metadataSchema = schema.getField(metadataKey)?.schema()
                    ?: throw Exception("metadata schema for field $metadataKey not defined")

                assertMetadataSchemaValid(metadataSchema)
            }
        }

        internal fun assertMetadataSchemaValid(schema: Schema) {
            if (schema.type != Schema.Type.RECORD) {
                throw Exception("Metadata schema has to be a record type, but is ${schema.type}")
            }

            // Every field of the fixed metadata schema must appear with an equal Avro field
            // definition, while extra fields in the given schema are allowed.
            metadataSchema().fields.forEach {
                val field = schema.getField(it.name())

                if (field == null || it != field) {
                    throw Exception(
                        "Metadata schema mismatch for field ${it.name()}, " +
                                "expected $it, but is $field"
                    )
                }
            }
        }

        /**
         * Walks the schema recursively, so a map or fixed type nested at any depth fails; for
         * example, an array of maps fails when its element type is checked.
         */
        private fun assertOnlyValidTypes(schema: Schema) {
            when (schema.type) {
                Schema.Type.BOOLEAN, Schema.Type.INT, Schema.Type.LONG, Schema.Type.STRING,
                Schema.Type.BYTES, Schema.Type.FLOAT, Schema.Type.DOUBLE, Schema.Type.NULL,
                Schema.Type.ENUM -> return // ok
                Schema.Type.MAP -> throw Exception("Map type not allowed, has to be record type")
                Schema.Type.ARRAY -> assertOnlyValidTypes(schema.elementType)
                Schema.Type.RECORD -> schema.fields.forEach {
                    assertOnlyValidTypes(it.schema())
                }
                Schema.Type.UNION -> schema.types.forEach {
                    assertOnlyValidTypes(it)
                }
                Schema.Type.FIXED -> throw Exception("fixed type not allowed")
            }
        }
    }

    private fun putMetadata(metadata: Metadata, metaValueBuilder: GenericRecordBuilder) {
        putKeyMetadata(metadata.key, metaValueBuilder)

        // Any operation other than WRITE, including DURABLE_DELETE, is labelled "delete".
        val operationString =
            if (metadata.operation == AerospikeOperation.WRITE) "write" else "delete"
        metaValueBuilder.set("msg", operationString)
        metaValueBuilder.set("gen", metadata.generation)
        metaValueBuilder.set("lut", metadata.lastUpdateTimeMs)
        metaValueBuilder.set("exp", metadata.expiryTime)
        // "durable" is set only for deletes, and it is true only for DURABLE_DELETE.
        if (metadata.operation.isDelete)
            metaValueBuilder.set("durable", metadata.operation == AerospikeOperation.DURABLE_DELETE)
    }

    private fun putKeyMetadata(key: Key, recordBuilder: GenericRecordBuilder) {
        recordBuilder.set("namespace", key.namespace)
        recordBuilder.set("set", key.set)
        // Maps the user key to an Avro-compatible value, and a null user key stays null. For
        // example, a LongValue becomes its asInteger value and a blob becomes a ByteBuffer. Any
        // other Value subtype throws.
        val userKey: Comparable<*>? = when (key.userKey) {
            null -> null
            is Value.StringValue -> key.userKey.asString
            is Value.LongValue -> key.userKey.asInteger
            is Value.DoubleValue -> key.userKey.asDouble
            is Value.BlobValue -> convertBytes(key.userKey.asBlob)
            else -> throw Exception("invalid user key type: ${key.userKey::class.java}")
        }
        recordBuilder.set("userKey", userKey)
        recordBuilder.set("digest", convertBytes(key.digest))
    }

    private fun convertBytes(bytes: ByteArray): ByteBuffer {

        // ByteBuffer.wrap shares the array without copying it, so later changes to the bytes show
        // in the record.
        return ByteBuffer.wrap(bytes)
    }
}
