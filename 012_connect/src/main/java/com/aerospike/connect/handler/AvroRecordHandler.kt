/*
 * Builds Avro key and value records for Aerospike change events, checking the supplied value
 * schema once at construction. Callbacks drive it: recordStart or recordDelete fills the key and
 * metadata fields, putValue sets bin fields one at a time, and recordEnd attaches the built bins
 * record to the value. The key and value properties build a record from the current builder state,
 * so they are read after recordEnd or recordDelete. The companion object defines the key and
 * metadata field layouts and the rules the value schema must meet.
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

@Suppress("MemberVisibilityCanBePrivate")
class AvroRecordHandler(private val valueSchema: Schema, stringifyMapKeys: Boolean) : AbstractHandler() {
    /**
     * Created once and reused; putKeyData overwrites all four key fields on every record, so
     * nothing carries over from the previous record.
     */
    private val keyBuilder = GenericRecordBuilder(keySchema)
    /**
     * Uninitialized until the first recordStart or recordDelete, so reading value before either
     * call throws.
     */
    private lateinit var valueBuilder: GenericRecordBuilder
    private val avroConverter = GenericAvroConverter(stringifyMapKeys)
    /**
     * The record branch of the bins union, resolved again on each recordStart; putValue depends on
     * it being set.
     */
    private lateinit var binsSchema: Schema
    private lateinit var binsBuilder: GenericRecordBuilder

    /**
     * Each read builds a new record from whatever the builder holds at that moment.
     */
    val key: GenericRecord
        get() = keyBuilder.build()

    val value: GenericRecord
        get() = valueBuilder.build()

    init {
        // Validation here is what lets recordStart look up the bins field and its record branch
        // without further checks.
        assertSchemaValid(valueSchema)
    }

    override fun putValue(name: String, value: Any?) {
        // The name is looked up in the bins record schema and the value is converted to that
        // field's schema; conversion errors become ContentHandlerException, and an unknown name
        // throws because also passes the schema through, so the elvis branch runs only when the
        // field is missing.
        binsSchema.getField(name)
            ?.schema()
            ?.also {
                try {
                    binsBuilder.set(name, avroConverter.convert(value, it))
                } catch (e: Exception) {
                    throw ContentHandlerException(e)
                }
            }
            ?: throw ContentHandlerException("field with name $name not defined in schema")
    }

    override fun recordStart(metadata: Metadata) {
        putKeyData(metadata.key, keyBuilder)

        // A new value builder per record keeps fields such as durable from leaking in from an
        // earlier delete.
        valueBuilder = GenericRecordBuilder(valueSchema)
        setMetadata(metadata)
        // The !! relies on assertSchemaValid having confirmed that bins has a record branch.
        binsSchema = getBinsSchema(valueSchema.getField(binsKey).schema())!!
        binsBuilder = GenericRecordBuilder(binsSchema)
    }

    private fun setMetadata(metadata: Metadata) {
        val key = metadata.key

        putKeyData(key, valueBuilder)

        valueBuilder.also {
            // Only WRITE maps to "write"; every other operation is reported as "delete".
            it["msg"] =
                if (metadata.operation == AerospikeOperation.WRITE) "write" else "delete"

            it["gen"] = metadata.generation
            it["lut"] = metadata.lastUpdateTimeMs
            it["exp"] = metadata.expiryTime

            // Non-delete operations leave durable unset, so it takes the null default from the
            // required schema.
            if (metadata.operation.isDelete) {
                it["durable"] = metadata.operation == AerospikeOperation.DURABLE_DELETE
            }
        }
    }

    private fun putKeyData(key: Key, recordBuilder: GenericRecordBuilder) {
        recordBuilder.also {
            it["namespace"] = key.namespace
            it["set"] = key.set
            // Each supported user key type goes to the matching branch of the userKey union; blobs
            // are wrapped as ByteBuffer because Avro bytes uses that type, and any other subtype
            // is rejected.
            it["userKey"] = when (key.userKey) {
                null -> null
                is Value.StringValue -> key.userKey.asString
                is Value.LongValue -> key.userKey.asInteger
                is Value.DoubleValue -> key.userKey.asDouble
                is Value.BlobValue -> convertBytes(key.userKey.asBlob)
                else -> throw Exception("invalid user key type: ${key.userKey!!::class.java}")
            }

            it["digest"] = convertBytes(key.digest)
        }
    }

    /**
     * ByteBuffer.wrap shares the array rather than copying it.
     */
    private fun convertBytes(bytes: ByteArray): ByteBuffer = ByteBuffer.wrap(bytes)

    override fun recordDelete(metadata: Metadata) {
        putKeyData(metadata.key, keyBuilder)
        valueBuilder = GenericRecordBuilder(valueSchema)
        setMetadata(metadata)
        // Deletes carry no bins, so the null branch of the bins union is set directly.
        valueBuilder[binsKey] = null
    }

    override fun recordEnd() {
        // Bin fields that putValue never set take their schema defaults when built; a field with
        // no default makes build fail.
        valueBuilder.set(binsKey, binsBuilder.build())
    }

    companion object {
        const val binsKey = "bins"

        /**
         * Avro lets a Schema.Field belong to only one record schema, so these functions return new
         * Field objects for each schema that needs them.
         */
        internal fun namespaceField(): Schema.Field =
            Schema.Field("namespace", Schema.create(Schema.Type.STRING))

        internal fun setField(): Schema.Field = Schema.Field("set",
            Schema.createUnion(listOf(Schema.create(Schema.Type.NULL), Schema.create(Schema.Type.STRING))),
            "set", Schema.Field.NULL_DEFAULT_VALUE)

        internal fun userKeyField(): Schema.Field = Schema.Field( "userKey",
            Schema.createUnion(
            listOf(
                Schema.create(Schema.Type.NULL),
                Schema.create(Schema.Type.LONG),
                Schema.create(Schema.Type.DOUBLE),
                Schema.create(Schema.Type.BYTES),
                Schema.create(Schema.Type.STRING)
            )
        ), "user key", Schema.Field.NULL_DEFAULT_VALUE)

        internal fun digestField(): Schema.Field =
            Schema.Field("digest", Schema.create(Schema.Type.BYTES))

        private val keySchema: Schema = Schema.createRecord(
            "AerospikeOutboundKey",
            "Aerospike key schema",
            "com.aerospike.connect",
            false,
            listOf(
                namespaceField(),
                setField(),
                userKeyField(),
                digestField()
            )
        )

        internal fun operationField(): Schema.Field = Schema.Field("msg",
            Schema.create(Schema.Type.STRING))

        internal fun expiryField(): Schema.Field = Schema.Field("exp",
            Schema.createUnion(
                listOf(Schema.create(Schema.Type.NULL), Schema.create(Schema.Type.INT))
            ), "expiry", Schema.Field.NULL_DEFAULT_VALUE)

        internal fun lutField(): Schema.Field = Schema.Field("lut",
            Schema.createUnion(
                listOf(Schema.create(Schema.Type.NULL), Schema.create(Schema.Type.LONG))
            ),"lut", Schema.Field.NULL_DEFAULT_VALUE)

        internal fun generationField(): Schema.Field = Schema.Field("gen",
            Schema.createUnion(
                listOf(Schema.create(Schema.Type.NULL), Schema.create(Schema.Type.INT))
            ), "generation", Schema.Field.NULL_DEFAULT_VALUE)

        internal fun durableDeleteField(): Schema.Field = Schema.Field("durable",
            Schema.createUnion(
                listOf(Schema.create(Schema.Type.NULL), Schema.create(Schema.Type.BOOLEAN))
            ), "durable delete", Schema.Field.NULL_DEFAULT_VALUE)


        /**
         * A new reference schema is built on each call and used only as the template that the
         * value schema is compared against.
         */
        fun metadataSchema(): Schema = Schema.createRecord(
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
                    generationField(),
                    lutField(),
                    expiryField(),
                    durableDeleteField()
                )
            )

        fun assertSchemaValid(schema: Schema) {
            // The top-level check stays here because assertMetadataSchemaValid is internal and may
            // also be called on its own.
            if (schema.type != Schema.Type.RECORD) {
                throw Exception("schema type should be record, but is ${schema.type}")
            }

            assertMetadataSchemaValid(schema)
            assertBinsSchemaValid(schema)
        }

        internal fun assertMetadataSchemaValid(schema: Schema) {
            if (schema.type != Schema.Type.RECORD) {
                throw Exception("Metadata schema has to be a record type, but is ${schema.type}")
            }

            // TODO: should I check that metadata exists at all or leave it up to the
            //  loop down below?
            with(metadataSchema()) {
                // Each expected field must exist by name and be equal under Field.equals, so type
                // and default must match too; a "gen" declared as a plain int fails, because the
                // expected type is a union of null and int.
                for (expectedField in fields) {
                    val value = schema.getField(expectedField.name())
                    if (value != null && expectedField == value)
                        continue
                    throw Exception("Metadata schema mismatch for field ${expectedField.name()}, " +
                            "expected $expectedField, but is $value")
                }
            }
        }

        private fun assertBinsSchemaValid(schema: Schema) {
            // Bins must be a union of exactly two types, one null and one record: ["null",
            // SomeRecord] passes, while ["null", "string"] fails at the getBinsSchema check.
            schema.getField("bins")?.apply {
                schema()?.also {
                    if (it.type != Schema.Type.UNION) {
                        throw Exception("Bins has to be a union of the record type and null type")
                    }

                    if (it.types.size != 2)
                        throw Exception("Bins has to be a union of record type and a null type")

                    val nullType = it.types.firstOrNull { type -> type.type == Schema.Type.NULL }
                    if (nullType == null)
                        throw Exception("Bins has to be a union having null as one of the type")

                    getBinsSchema(it)
                        ?: throw Exception("Bins has to be a union of having record as one of the type")

                    // Returning here is the only success path; if there is no bins field, control
                    // falls through to the throw below.
                    return
                }
            }

            throw Exception("Field $binsKey not specified.")
        }

        /**
         * Returns the first record branch of the union, or null if there is none.
         */
        private fun getBinsSchema(binsSchema: Schema): Schema? {
            // assume at this point its a union. Check done during schema parse
            return binsSchema.types.firstOrNull { it.type == Schema.Type.RECORD }
        }

        fun getKeySchema() = keySchema
    }
}
