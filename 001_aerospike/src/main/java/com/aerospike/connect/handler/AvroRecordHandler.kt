/*
 * Turns record change events into two Avro GenericRecords: a key record holding namespace, set,
 * user key and digest, and a value record repeating those key fields alongside the operation name,
 * generation, last-update time, expiry, durable-delete flag and a nested bins record. recordStart
 * resets the value builder and writes the key and metadata, putValue converts each bin into a
 * separate bins builder, and recordEnd attaches the built bins. recordDelete writes key data and
 * the delete flag and sets bins to null. The key and value properties build records from whatever
 * the builders hold at that moment.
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
 * The constructor rejects any valueSchema that fails assertSchemaValid, so the metadata fields and
 * a nullable bins record are present for every later call.
 */
class AvroRecordHandler(
    private val valueSchema: Schema,
    stringifyMapKeys: Boolean
) : AbstractHandler() {
    /**
     * Reused for every record; putKeyData sets all four key fields each time, so no value from an
     * earlier record remains.
     */
    private val keyBuilder = GenericRecordBuilder(keySchema)
    /**
     * Replaced with a new builder on each recordStart or recordDelete, so fields set for one
     * record never carry into the next.
     */
    private lateinit var valueBuilder: GenericRecordBuilder
    private val avroConverter = GenericAvroConverter(stringifyMapKeys)
    /**
     * binsSchema and binsBuilder are assigned only in recordStart, so putValue or recordEnd called
     * before any write start fails with an uninitialized-property exception.
     */
    private lateinit var binsSchema: Schema
    private lateinit var binsBuilder: GenericRecordBuilder
    
    companion object {
        /**
         * Shared by all handler instances and built once, with fields in the order namespace, set,
         * userKey, digest.
         */
        val keySchema: Schema =
            Schema.createRecord(
                "AerospikeOutboundKey", "Aerospike key schema",
                "com.aerospike.connect", false,
                listOf(
                    namespaceField(),
                    setField(),
                    userKeyField(),
                    digestField()
                )
            )

        internal fun namespaceField() =
            Schema.Field(
                "namespace", Schema.create(Schema.Type.STRING)
            )

        internal fun setField() =
            Schema.Field(
                "set",
                Schema.createUnion(
                    listOf(
                        Schema.create(Schema.Type.NULL),
                        Schema.create(Schema.Type.STRING)
                    )
                ),
                "set",
                Schema.Field.NULL_DEFAULT_VALUE
            )

        /**
         * The non-null branches match the Value kinds handled in putKeyData: long, double, blob as
         * bytes, and string.
         */
        internal fun userKeyField() =
            Schema.Field(
                "userKey",
                Schema.createUnion(
                    listOf(
                        Schema.create(Schema.Type.NULL),
                        Schema.create(Schema.Type.LONG),
                        Schema.create(Schema.Type.DOUBLE),
                        Schema.create(Schema.Type.BYTES),
                        Schema.create(Schema.Type.STRING)
                    )
                ),
                "user key",
                Schema.Field.NULL_DEFAULT_VALUE
            )

        internal fun digestField() = Schema.Field(
            "digest", Schema.create(Schema.Type.BYTES)
        )

        internal fun operationField() =
            Schema.Field(
                "msg",
                Schema.create(Schema.Type.STRING)
            )

        const val binsKey = "bins"

        /**
         * Builds a new schema on each call, and its nine fields are what assertMetadataSchemaValid
         * demands. A value schema may declare further fields beyond these.
         */
        fun metadataSchema(): Schema {
            return Schema.createRecord(
                "AerospikeOutboundMetadata", "Aerospike metadata key schema",
                "com.aerospike.connect", false,
                listOf(
                    namespaceField(),
                    setField(),
                    userKeyField(),
                    digestField(),
                    operationField(),
                    Schema.Field(
                        "gen",
                        Schema.createUnion(
                            listOf(
                                Schema.create(Schema.Type.NULL),
                                Schema.create(Schema.Type.INT)
                            )
                        ),
                        "generation",
                        Schema.Field.NULL_DEFAULT_VALUE
                    ),
                    Schema.Field(
                        "lut",
                        Schema.createUnion(
                            listOf(
                                Schema.create(Schema.Type.NULL),
                                Schema.create(Schema.Type.INT)
                            )
                        ),
                        "lut",
                        Schema.Field.NULL_DEFAULT_VALUE
                    ),
                    Schema.Field(
                        "exp",
                        Schema.createUnion(
                            listOf(
                                Schema.create(Schema.Type.NULL),
                                Schema.create(Schema.Type.INT)
                            )
                        ),
                        "expiry",
                        Schema.Field.NULL_DEFAULT_VALUE
                    ),
                    Schema.Field(
                        "durable",
                        Schema.createUnion(
                            listOf(
                                Schema.create(Schema.Type.NULL),
                                Schema.create(Schema.Type.BOOLEAN)
                            )
                        ),
                        "durable delete",
                        Schema.Field.NULL_DEFAULT_VALUE
                    )
                )
            )
        }

        fun assertSchemaValid(schema: Schema) {
            if (schema.type != Schema.Type.RECORD) {
                throw Exception("schema type should be record, but is ${schema.type}")
            }
            assertMetadataSchemaValid(schema)
            assertBinsSchemaValid(schema)
        }

        /**
         * Each expected field must exist with an equal Avro definition, so a union listed in
         * another order, such as set declared as [string, null], is rejected.
         */
        internal fun assertMetadataSchemaValid(schema: Schema) {
            if (schema.type != Schema.Type.RECORD) {
                throw Exception("Metadata schema has to be a record type, but is ${schema.type}")
            }
            metadataSchema().fields.forEach { expected ->
                val value = schema.getField(expected.name())
                if (value == null || expected != value) {
                    throw Exception("Metadata schema mismatch for field ${expected.name()}, expected $expected, but is $value")
                }
            }
        }


        /**
         * For example, [null, record] or [record, null] passes; [null, record, string] fails the
         * size check, and [null, string] fails the final record lookup.
         */
        private fun assertBinsSchemaValid(schema: Schema) {
            val binsSchema = schema.getField(binsKey)?.schema()
                ?: throw Exception("Field $binsKey not specified.")
            if (binsSchema.type != Schema.Type.UNION) {
                throw Exception("Bins has to be a union of the record type and null type")
            }
            if (binsSchema.types.size != 2) {
                throw Exception("Bins has to be a union of record type and a null type")
            }
            val nullType = binsSchema.types.firstOrNull { it.type == Schema.Type.NULL }
            if (nullType == null) {
                throw Exception("Bins has to be a union having null as one of the type")
            }
            getBinsSchema(binsSchema)
                ?: throw Exception("Bins has to be a union of having record as one of the type")
        }

        /**
         * Returns the first record-typed branch of the union, or null when there is none.
         */
        private fun getBinsSchema(binsSchema: Schema): Schema? {
            return binsSchema.types.firstOrNull { it.type == Schema.Type.RECORD }
        }
    }

    init {
        assertSchemaValid(valueSchema)
    }
    
    /**
     * Each read calls build on the shared key builder, so the result reflects the most recent
     * putKeyData call.
     */
    val key: GenericRecord get() {
        return keyBuilder.build() as GenericRecord
    }

    val value: GenericRecord get() {
        return valueBuilder.build() as GenericRecord
    }

    /**
     * An unknown bin name raises ContentHandlerException directly, while any failure during
     * conversion or setting is wrapped in one, so callers see a single exception type.
     */
    override fun putValue(name: String, value: Any?) {
        val field = binsSchema.getField(name)?.schema()
            ?: throw ContentHandlerException("field with name $name not defined in schema")
        try {
            val fieldValue = avroConverter.convert(value, field)
            binsBuilder.set(name, fieldValue)
        } catch (e: Exception) {
            throw ContentHandlerException(e)
        }
    }

    override fun recordStart(key: Key, meta: Metadata, nBins: Int) {
        putKeyData(key, keyBuilder)
        valueBuilder = GenericRecordBuilder(valueSchema)
        // A write carries its metadata but no durable-delete flag, so durable stays null.
        setMetadata(key, "write", null, meta)

        // Get bins schema and create a record builder
        binsSchema = getBinsSchema(valueSchema.getField(binsKey).schema())!!
        binsBuilder = GenericRecordBuilder(binsSchema)
    }

    /**
     * A null meta, as passed for deletes, leaves gen, lut and exp null.
     */
    private fun setMetadata(key: Key, operation: String, durableDelete: Boolean?, meta: Metadata?) {
        putKeyData(key, valueBuilder)
        valueBuilder.set("msg", operation)
        valueBuilder.set("gen", meta?.generation)
        valueBuilder.set("lut", meta?.lastUpdateTime)
        valueBuilder.set("exp", meta?.expiryTime)
        valueBuilder.set("durable", durableDelete)
    }

    private fun putKeyData(key: Key, recordBuilder: GenericRecordBuilder) {
        recordBuilder.set("namespace", key.namespace)
        recordBuilder.set("set", key.set)
        val userKey = key.userKey
        recordBuilder.set(
            "userKey",
            when(userKey) {
                null -> null
                is Value.StringValue -> key.userKey.getAsString()
                is Value.LongValue -> key.userKey.getAsInteger()
                is Value.DoubleValue -> key.userKey.getAsDouble()
                is Value.BlobValue -> convertBytes(key.userKey.getAsBlob())
                else -> throw Exception("invalid user key type: ${key.userKey.javaClass}")
            }
        )
        recordBuilder.set("digest", convertBytes(key.digest))
    }

    private fun convertBytes(bytes: ByteArray): ByteBuffer {
        // ByteBuffer.wrap shares the array without copying it, so changes to the key's bytes after
        // this call show up in the record.
        return ByteBuffer.wrap(bytes)
    }

    /**
     * A delete never starts a bins builder, and bins is set to null explicitly in the value
     * record.
     */
    override fun recordDelete(key: Key, durableDelete: Boolean) {
        putKeyData(key, keyBuilder)
        valueBuilder = GenericRecordBuilder(valueSchema)
        setMetadata(key, "delete", durableDelete, null)
        valueBuilder.set("bins", null)
    }

    override fun recordEnd() {
        // build throws if any bins field that has no default was never given a value through
        // putValue.
        valueBuilder.set("bins", binsBuilder.build())
    }

}
