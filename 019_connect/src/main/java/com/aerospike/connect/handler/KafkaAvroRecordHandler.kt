/*
 * Turns record callbacks into two Avro generic records: a key record with namespace, set, user key
 * and digest, and a value record. For a write, the value record holds the bins converted to the
 * caller's schema; for a delete, it is a delete record. The caller's schema is checked once, at
 * construction. recordStart or recordDelete must run before putValue or before reading value,
 * because those calls create the value builder. Both key and value are rebuilt on every read.
 */
package com.aerospike.connect.handler

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.Metadata
import com.aerospike.connect.data.Value
import com.aerospike.connect.handler.AvroRecordHandler.Companion.digestField
import com.aerospike.connect.handler.AvroRecordHandler.Companion.keySchema
import com.aerospike.connect.handler.AvroRecordHandler.Companion.namespaceField
import com.aerospike.connect.handler.AvroRecordHandler.Companion.operationField
import com.aerospike.connect.handler.AvroRecordHandler.Companion.setField
import com.aerospike.connect.handler.AvroRecordHandler.Companion.userKeyField
import org.apache.avro.Schema
import org.apache.avro.Schema.Field
import org.apache.avro.Schema.Type
import org.apache.avro.generic.GenericRecord
import org.apache.avro.generic.GenericRecordBuilder
import java.nio.ByteBuffer

@Suppress("MemberVisibilityCanBePrivate")
open class KafkaAvroRecordHandler(
    private val valueSchema: Schema,
    private val metadataKey: String? = null,
    stringifyMapKeys: Boolean
) : AbstractHandler() {

    /**
     * Reused across records; putKeyMetadata overwrites namespace, set, userKey and digest for
     * every record.
     */
    private val keyBuilder = GenericRecordBuilder(keySchema)
    /**
     * Replaced on every recordStart or recordDelete; touching it before either has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var valueBuilder: GenericRecordBuilder

    private val avroConverter = KafkaAvroConverter(stringifyMapKeys)

    init {
        assertSchemaValid(valueSchema, metadataKey)
    }

    companion object {
        /**
         * Value schema used for delete events instead of the caller's schema; durable carries the
         * durable-delete flag.
         */
        val deleteSchema: Schema = Schema.createRecord(
            "AerospikeOutboundDelete", "Aerospike delete record schema",
            "com.aerospike.connect", false,
            listOf(
                namespaceField(),
                setField(),
                userKeyField(),
                digestField(),
                operationField(),
                Field("durable", Schema.create(Type.BOOLEAN))
            )
        )

        /**
         * Builds a new schema on each call; a configured metadata field must match it field by
         * field.
         */
        fun metadataSchema(): Schema =
            Schema.createRecord(
                "AerospikeOutboundMetadata", "Aerospike metadata key schema",
                "com.aerospike.connect", false,
                listOf(
                    namespaceField(),
                    setField(),
                    userKeyField(),
                    digestField(),
                    operationField(),
                    Field("gen", Schema.create(Type.INT)),
                    Field("lut", Schema.create(Type.INT)),
                    Field("exp", Schema.create(Type.INT))
                )
            )

        /**
         * Simple validation of schema.
         * Throws an exception if not valid. Only very few things are checked, which is good enough to avoid
         * some errors, but not all of them.
         */
        fun assertSchemaValid(schema: Schema, metadataKey: String?) {
            // Only the top level must be a record; nested types are checked below.
            if (schema.type != Type.RECORD) {
                throw Exception("schema type should be record, but is ${schema.type}")
            }

            assertOnlyValidTypes(schema)

            if (metadataKey != null) {
                // Schema.getField returns null for an absent field, so a missing metadata field
                // fails here.
                val metadata = schema.getField(metadataKey)?.schema() ?: throw Exception("metadata schema for field $metadataKey not defined")
                assertMetadataSchemaValid(metadata)
            }
        }

        internal fun assertMetadataSchemaValid(schema: Schema) {
            if (schema.type != Type.RECORD) {
                throw Exception("Metadata schema has to be a record type, but is ${schema.type}")
            }

            // Each reference field must equal the same-named field of the given schema, compared
            // with Avro Field equality including its schema. A missing field yields null and
            // fails, while extra fields in the given schema are not checked.
            metadataSchema().fields.forEach { f ->
                schema.getField(f.name()).let {
                    if (it != f) {
                        throw Exception("Metadata schema mismatch for field ${f.name()}, expected $f, but is $it")
                    }
                }
            }
        }

        /**
         * Rejects FIXED and MAP anywhere reachable by walking record fields, array elements and
         * union branches; for example, a union of null and a map fails.
         */
        private fun assertOnlyValidTypes(schema: Schema) {
            // Check that all fields of this record only contain valid types:
            when (schema.type) {
                Type.RECORD -> {
                    schema.fields.forEach {
                        assertOnlyValidTypes(it.schema())
                    }
                }

                Type.FIXED -> {
                    throw Exception("fixed type not allowed")
                }

                // For these types we do not need to check any further
                Type.STRING,
                Type.BYTES,
                Type.INT,
                Type.LONG,
                Type.FLOAT,
                Type.DOUBLE,
                Type.BOOLEAN,
                Type.NULL,
                Type.ENUM
                -> { /*nothing*/
                }

                Type.MAP -> throw Exception("Map type not allowed, has to be record type")

                // For the other types we need to run this check recursively on all the fields
                Type.ARRAY -> {
                    assertOnlyValidTypes(schema.elementType)
                }

                Type.UNION -> {
                    schema.types.forEach { assertOnlyValidTypes(it) }
                }
            }
        }
    }

    /**
     * Each read calls build and produces a new record from the builder's current fields; build
     * fails if a field with no default is still unset.
     */
    val key: GenericRecord get() = keyBuilder.build()
    val value: GenericRecord get() = valueBuilder.build()

    override fun putValue(name: String, value: Any?) {
        // Only fields declared in the caller's schema are accepted, even when the current builder
        // is for a delete record.
        val fieldSchema = valueSchema.getField(name)?.schema()
            ?: throw ContentHandlerException("field with name $name not defined in schema")
        // Conversion or builder errors, including putValue before any recordStart, are rethrown as
        // ContentHandlerException.
        try {
            val converted = avroConverter.convert(value, fieldSchema)
            valueBuilder.set(name, converted)
        } catch (e: Exception) {
            throw ContentHandlerException(e)
        }
    }

    override fun recordStart(key: Key, meta: Metadata, nBins: Int) {
        putKeyMetadata(key, keyBuilder)
        // A fresh builder per record keeps the previous record's bins out, and it must exist
        // before putWriteMetadata stores the metadata field into it.
        valueBuilder = GenericRecordBuilder(valueSchema)
        putWriteMetadata(key, meta)
    }

    private fun putWriteMetadata(key: Key, meta: Metadata) {
        // Without a metadata field name, the value record carries no metadata.
        if (metadataKey == null) {
            return
        }
        val metaSchema = (valueSchema.getField(metadataKey)?.schema()
            ?: throw Exception("Field $metadataKey for metadata missing in schema $valueSchema"))
        // The nested record repeats the key fields and adds the write marker, generation,
        // last-update time and expiry.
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
        // Strings, integers and doubles pass through, blobs become ByteBuffers and null stays
        // null; any other Value type throws.
        val userKey = when (key.userKey) {
            null -> null
            is Value.StringValue -> key.userKey.asString
            is Value.LongValue -> key.userKey.asInteger
            is Value.DoubleValue -> key.userKey.asDouble
            is Value.BlobValue -> convertBytes(key.userKey.asBlob)
            else -> throw Exception("invalid user key type: ${key.userKey.javaClass}")
        }
        recordBuilder.set("userKey", userKey)
        recordBuilder.set("digest", convertBytes(key.digest))
    }

    private fun convertBytes(bytes: ByteArray): ByteBuffer {
        // Wraps without copying, so the buffer shares the array with the key.
        return ByteBuffer.wrap(bytes)
    }

    override fun recordDelete(key: Key, durableDelete: Boolean) {
        putKeyMetadata(key, keyBuilder)
        // Switches the value output to the delete schema; key fields go into both the key record
        // and the value record.
        valueBuilder = GenericRecordBuilder(deleteSchema)
        putKeyMetadata(key, valueBuilder)
        valueBuilder.set("msg", "delete")
        valueBuilder.set("durable", durableDelete)
    }

    /**
     * Nothing to finish here; results are taken through key and value.
     */
    override fun recordEnd() {
    }
}
