/*
 * Turns record events into Avro key and value records. recordStart or recordDelete write the
 * namespace, set, user key and digest into the shared key builder and into a fresh value builder,
 * then set the metadata fields. During a write, putValue converts each bin into a nested bins
 * record, and recordEnd attaches that record to the value. getKey and getValue build the results.
 * The schema is validated at construction, so later lookups of metadata fields and the bins union
 * can assume they exist.
 */
package com.aerospike.connect.handler

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.Metadata
import com.aerospike.connect.data.Value
import org.apache.avro.Schema
import org.apache.avro.generic.GenericRecord
import org.apache.avro.generic.GenericRecordBuilder
import java.nio.ByteBuffer

// Record handler that turns an Aerospike record into an Avro GenericRecord
class AvroRecordHandler(
    private val valueSchema: Schema,
    stringifyMapKeys: Boolean
) : AbstractHandler() {
    /**
     * Reused for every record; putKeyData overwrites all four key fields each time.
     */
    private val keyBuilder = GenericRecordBuilder(keySchema)
    /**
     * Replaced on each recordStart or recordDelete, so getValue before either call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var valueBuilder: GenericRecordBuilder
    private val avroConverter = GenericAvroConverter(stringifyMapKeys)
    /**
     * binsSchema and binsBuilder are assigned only in recordStart, so putValue and recordEnd need
     * a preceding recordStart.
     */
    private lateinit var binsSchema: Schema
    private lateinit var binsBuilder: GenericRecordBuilder

    companion object {
        const val binsKey = "bins"

        val keySchema : Schema = Schema.createRecord(
            "AerospikeOutboundKey",
            "Aerospike key schema",
            "com.aerospike.connect",
            false,
            listOf(namespaceField(), setField(), userKeyField(), digestField())
        )

        /**
         * Each call returns a new Field because an Avro Field gets its position when added to a
         * record and cannot be placed in a second schema.
         */
        internal fun namespaceField() =
            Schema.Field("namespace", Schema.create(Schema.Type.STRING))
        /**
         * The null branch comes first so the null default matches the union's first type, as Avro
         * requires.
         */
        internal fun setField() = Schema.Field(
            "set",
            Schema.createUnion(listOf(Schema.create(Schema.Type.NULL), Schema.create(Schema.Type.STRING))),
            "set",
            Schema.Field.NULL_DEFAULT_VALUE
        )
        /**
         * A user key may be absent or one of four types; putKeyData maps each Value subtype to one
         * of these branches.
         */
        internal fun userKeyField() = Schema.Field(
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
            "digest",
            Schema.create(Schema.Type.BYTES)
        )
        internal fun operationField() = Schema.Field(
            "msg",
            Schema.create(Schema.Type.STRING)
        )
        /**
         * Built fresh on each call. gen, lut and exp are null for deletes, which carry no
         * Metadata, and durable is null for writes.
         */
        fun metadataSchema() : Schema {
            return Schema.createRecord(
                "AerospikeOutboundMetadata",
                "Aerospike metadata key schema",
                "com.aerospike.connect",
                false,
                listOf(
                    namespaceField(),
                    setField(),
                    userKeyField(),
                    digestField(),
                    operationField(),
                    Schema.Field(
                        "gen",
                        Schema.createUnion(listOf(Schema.create(Schema.Type.NULL), Schema.create(Schema.Type.INT))),
                        "generation",
                        Schema.Field.NULL_DEFAULT_VALUE
                    ),
                    Schema.Field(
                        "lut",
                        Schema.createUnion(listOf(Schema.create(Schema.Type.NULL), Schema.create(Schema.Type.INT))),
                        "lut",
                        Schema.Field.NULL_DEFAULT_VALUE
                    ),
                    Schema.Field(
                        "exp",
                        Schema.createUnion(listOf(Schema.create(Schema.Type.NULL), Schema.create(Schema.Type.INT))),
                        "expiry",
                        Schema.Field.NULL_DEFAULT_VALUE
                    ),
                    Schema.Field(
                        "durable",
                        Schema.createUnion(listOf(Schema.create(Schema.Type.NULL), Schema.create(Schema.Type.BOOLEAN))),
                        "durable delete",
                        Schema.Field.NULL_DEFAULT_VALUE
                    )
                )
            )
        }

        /**
         * Called from init, so an invalid schema fails construction rather than a later record.
         */
        fun assertSchemaValid(schema: Schema) {
            if (schema.type != Schema.Type.RECORD)
                throw Exception("schema type should be record, but is " + schema.type)
            assertMetadataSchemaValid(schema)
            assertBinsSchemaValid(schema)
        }

        /**
         * Each expected field must match by full Field equality, not just by name, so a differing
         * type or default fails. Extra fields in the given schema are allowed.
         */
        internal fun assertMetadataSchemaValid(schema: Schema) {
            if (schema.type != Schema.Type.RECORD)
                throw Exception("Metadata schema has to be a record type, but is ${schema.type}")
            val metaSchema = metadataSchema()
            for (field in metaSchema.fields) {
                val actual = schema.getField(field.name())
                if (actual == null || field != actual)
                    throw Exception("Metadata schema mismatch for field ${field.name()}, " +
                            "expected $field, but is $actual")
            }
        }

        /**
         * bins must be a two-branch union of null and a record. For example, ["null", record]
         * passes, while ["null", "string"] passes the null check and fails in getBinsSchema.
         */
        private fun assertBinsSchemaValid(schema: Schema) {
            val field = schema.getField(binsKey)
            val binsField = if (field != null) field.schema() else throw Exception("Field $binsKey not specified.")

            if (binsField != null) {
                if (binsField.type != Schema.Type.UNION)
                    throw Exception("Bins has to be a union of the record type and null type")
                if (binsField.types.size != 2)
                    throw Exception("Bins has to be a union of record type and a null type")
                binsField.types.firstOrNull {
                    it.type == Schema.Type.NULL
                } ?: throw Exception("Bins has to be a union having null as one of the type")

                getBinsSchema(binsField)
                    ?: throw Exception("Bins has to be a union of having record as one of the type")
            } else
                throw Exception("Field $binsKey not specified.")
        }

        /**
         * Returns the first record branch of the union, or null if there is none.
         */
        private fun getBinsSchema(binsField: Schema): Schema? {
            return binsField.types.firstOrNull {
                it.type == Schema.Type.RECORD
            }
        }
    }

    init {
        assertSchemaValid(valueSchema)
    }

    fun getKey(): GenericRecord {
        return keyBuilder.build()
    }

    fun getValue(): GenericRecord {
        return valueBuilder.build()
    }

    /**
     * Only bin names declared in the bins record are accepted. Conversion failures are rethrown as
     * ContentHandlerException with the original as cause.
     */
    override fun putValue(name: String, value: Any?) {
        val schema = binsSchema.getField(name)?.schema()
        if (schema != null) {
            try{
                val convertedValue = avroConverter.convert(value, schema)
                binsBuilder.set(name, convertedValue)
            }catch (e:Exception){
                throw ContentHandlerException(e)
            }
        } else
            throw ContentHandlerException("field with name $name not defined in schema")
    }

    /**
     * valueBuilder must be created before setMetadata writes into it. The !! holds because init
     * checked that bins has a record branch.
     */
    override fun recordStart(key: Key, meta: Metadata, nBins: Int) {
        putKeyData(key, keyBuilder)
        valueBuilder = GenericRecordBuilder(valueSchema)
        setMetadata(key, "write", null, meta)
        val binsSchema = valueSchema.getField(binsKey).schema()
        this.binsSchema = getBinsSchema(binsSchema)!!
        binsBuilder = GenericRecordBuilder(this.binsSchema)
    }

    /**
     * Writes pass null for durableDelete, and deletes pass null meta, which leaves gen, lut and
     * exp null.
     */
    private fun setMetadata(key: Key, operation: String, durableDelete: Boolean?, meta: Metadata?) {
        putKeyData(key, valueBuilder)
        valueBuilder.set("msg", operation)
        valueBuilder.set("gen", meta?.generation)
        valueBuilder.set("lut", meta?.lastUpdateTime)
        valueBuilder.set("exp", meta?.expiryTime)
        valueBuilder.set("durable", durableDelete)
    }

    private fun putKeyData(key: Key, builder: GenericRecordBuilder) {
        builder.set("namespace", key.namespace)
        builder.set("set", key.set)

        // A LongValue becomes a Kotlin Int through asInteger, and blobs are wrapped into a
        // ByteBuffer for the BYTES branch. Any other Value subtype aborts the record.
        val userKey = when (key.userKey) {
            null -> null
            is Value.StringValue -> key.userKey.asString
            is Value.LongValue -> key.userKey.asInteger
            is Value.DoubleValue -> key.userKey.asDouble
            is Value.BlobValue -> convertBytes(key.userKey.asBlob)
            else -> {
                throw Exception("invalid user key type: ${key.userKey.javaClass}")
            }
        }
        builder.set("userKey", userKey)
        builder.set("digest", convertBytes(key.digest))
    }

    /**
     * ByteBuffer.wrap does not copy, so later changes to the array show through in the built
     * record.
     */
    private fun convertBytes(bytes: ByteArray): ByteBuffer {
        return ByteBuffer.wrap(bytes)
    }

    /**
     * Sets bins to null through the union's null branch, so a delete needs no putValue calls.
     */
    override fun recordDelete(key: Key, durableDelete: Boolean) {
        putKeyData(key, keyBuilder)
        valueBuilder = GenericRecordBuilder(valueSchema)
        setMetadata(key, "delete", durableDelete, null)
        valueBuilder.set(binsKey, null)
    }

    /**
     * build throws if any bins field without a default was never set by putValue.
     */
    override fun recordEnd() {
        valueBuilder.set(binsKey, binsBuilder.build())
    }
}
