/*
 * Turns a stream of replication record events into Avro-encoded key and value byte arrays. For
 * each record a caller calls recordStart or recordDelete, then putValue once per bin, then
 * recordEnd, and only then getFormattedRecord or getFormattedKey. The key builder lives for the
 * whole generator and its fields are overwritten per record, while the value builder is created
 * anew by each recordStart or recordDelete. At construction the value schema is checked against a
 * fixed set of metadata fields and an optional bins field that must be a union of null and a
 * record.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.Value
import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.handler.AbstractHandler
import com.aerospike.connect.handler.ContentHandlerException
import com.aerospike.connect.handler.GenericAvroConverter
import com.aerospike.connect.outbound.AerospikeOperation
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.format.OutboundRecord

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

import com.aerospike.connect.logging.KotlinLogging

import org.apache.avro.Schema
import org.apache.avro.Schema.Field
import org.apache.avro.generic.GenericDatumWriter
import org.apache.avro.generic.GenericRecord
import org.apache.avro.generic.GenericRecordBuilder
import org.apache.avro.io.EncoderFactory

/**
 * Holds per-record builder state, so one instance handles one record at a time, and calls for
 * different records must not interleave.
 */
class AvroRecordOutboundRecordGenerator(private val valueSchema: Schema, stringifyMapKeys: Boolean) : AbstractHandler(), StreamingOutboundRecordGenerator {


    /**
     * Built from the companion keySchema and reused; putKeyData overwrites all four of its fields
     * on every record.
     */
    private val keyBuilder = GenericRecordBuilder(keySchema)
    /**
     * Assigned by recordStart or recordDelete, so reading value or calling recordEnd before either
     * of them throws UninitializedPropertyAccessException.
     */
    private lateinit var valueBuilder : GenericRecordBuilder
    private val avroConverter = GenericAvroConverter(stringifyMapKeys)
    /**
     * The record branch of the bins union, or null when the value schema has no bins field
     * (metadata-only shipping).
     */
    private val binsSchema: Schema?
    private val binsBuilder : GenericRecordBuilder?
    private var numBinsBuilderFields = 0

    private fun hasBinsSchema() = binsSchema != null && binsBuilder != null


    /**
     * Each read builds a fresh GenericRecord from the builder's current contents.
     */
    val key : GenericRecord
        get() = keyBuilder.build() as GenericRecord

    val value : GenericRecord
        get() = valueBuilder.build() as GenericRecord

    init {
        // The constructor rejects non-record schemas before assertSchemaValid runs.
        if (valueSchema.type != Schema.Type.RECORD) {
            throw Exception("schema type should be record, but is ${valueSchema.type}")
        }

        assertSchemaValid(valueSchema)

        // bins is the one optional field
        if (valueSchema.getField(binsKey) != null) {
            // The !! cannot throw here because assertSchemaValid has already thrown if the union
            // lacks a record branch.
            binsSchema = getBinsSchema(valueSchema.getField(binsKey).schema())!!
            binsBuilder = GenericRecordBuilder(binsSchema)
        }
        else {
            binsSchema = null
            binsBuilder = null
        }
    }

    /**
     * Converts one bin value to the Avro type that the bins record declares for that name, and
     * stages it in binsBuilder until recordEnd.
     */
    override fun putValue(name: String, value: Any?) {
        if (binsSchema == null || binsBuilder == null) {
            throw ContentHandlerException("cannot put bin into Avro record, Avro record schema $valueSchema missing field $binsKey for bins")
        }

        // Bin names absent from the bins record schema are rejected rather than dropped.
        val fieldSchema = binsSchema
            .getField(name)
            ?.schema()
            ?: throw ContentHandlerException("field with name $name not defined in schema")
        // Any conversion or builder failure is rethrown as ContentHandlerException, and the
        // counter is not incremented for it.
        try {
            val fieldValue = avroConverter.convert(value, fieldSchema)
            binsBuilder.set(name, fieldValue)
            numBinsBuilderFields++
        } catch (e: Exception) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * Key fields go to both the key builder and the new value builder, so the value record repeats
     * the key.
     */
    override fun recordStart(xdrRecordMetadata: XdrRecordMetadata) {
        putKeyData(xdrRecordMetadata.key, keyBuilder)
        valueBuilder = GenericRecordBuilder(valueSchema)
        setMetadata(xdrRecordMetadata)
    }

    private fun setMetadata(metadata: XdrRecordMetadata) {
        val aerospikeKey = metadata.key
        putKeyData(aerospikeKey, valueBuilder)
        // Only WRITE maps to "write"; every other operation, durable or not, is reported as
        // "delete".
        val operationString = if (metadata.operation == AerospikeOperation.WRITE) "write" else "delete"
        valueBuilder.set(operationField().name(), operationString)
        valueBuilder.set(generationField().name(), metadata.generation)
        valueBuilder.set(lutField().name(), metadata.lastUpdateTimeMs)
        valueBuilder.set(expiryField().name(), metadata.expiryTime)
        // Writes leave "durable" at its null default; for deletes it is true only for
        // DURABLE_DELETE and false for any other delete.
        if (metadata.operation.isDelete) {
            valueBuilder.set(
                durableDeleteField().name(),
                metadata.operation == AerospikeOperation.DURABLE_DELETE
            )
        }
    }

    /**
     * Fills namespace, set, userKey and digest, which are the field names shared by keySchema and
     * the metadata part of the value schema.
     */
    private fun putKeyData(key: Key, recordBuilder: GenericRecordBuilder) {
        recordBuilder.set(namespaceField().name(), key.namespace)
        recordBuilder.set(setField().name(), key.set)
        val userKey = key.userKey

        // Each supported user key kind maps onto one branch of the userKey union: string to
        // STRING, long to LONG, double to DOUBLE, blob to BYTES. A missing key becomes null and
        // any other kind throws.
        val keyValue : Comparable<*>? = when(userKey) {
            null -> null
            is Value.StringValue -> userKey.asString
            is Value.LongValue -> userKey.asInteger
            is Value.DoubleValue -> userKey.asDouble
            is Value.BlobValue -> convertBytes(userKey.asBlob)
            else -> throw Exception("invalid user key type: " + userKey::class.java)
        }

        recordBuilder.set(userKeyField().name(), keyValue)
        recordBuilder.set(digestField().name(), convertBytes(key.digest))
    }

    /**
     * ByteBuffer.wrap shares the array instead of copying it, so later changes to the source bytes
     * would show in the built record.
     */
    private fun convertBytes(bytes: ByteArray) : ByteBuffer {
        val value = ByteBuffer.wrap(bytes)
        return value
    }

    /**
     * A delete carries no bins, so when a bins field exists it is set to null explicitly.
     */
    override fun recordDelete(xdrRecordMetadata: XdrRecordMetadata) {
        putKeyData(xdrRecordMetadata.key, keyBuilder)
        valueBuilder = GenericRecordBuilder(valueSchema)
        setMetadata(xdrRecordMetadata)
        if (hasBinsSchema()) valueBuilder.set(binsKey, null)
    }

    /**
     * With no bins field there is nothing to finish. Otherwise bins becomes the built record only
     * after at least one successful putValue, and stays null when none succeeded.
     */
    override fun recordEnd() {
        if (!hasBinsSchema()) return
        if (numBinsBuilderFields > 0) {
            valueBuilder.set(binsKey, binsBuilder!!.build())
        } else {
            valueBuilder.set(binsKey, null)
        }
    }

    /**
     * Writes raw Avro binary with no schema header, so a reader needs the same schema. The flush
     * is needed because the binary encoder buffers and the stream could otherwise come back
     * incomplete.
     */
    private fun serialize(record: GenericRecord, schema: Schema): ByteArrayOutputStream {
        val out = ByteArrayOutputStream()
        val writer = GenericDatumWriter<GenericRecord>(schema)
        val encoder = EncoderFactory.get().binaryEncoder(out, null)
        writer.write(record, encoder)
        encoder.flush()
        return out
    }

    override fun getFormattedRecord(
        outboundMetadata: OutboundMetadata,
        ignoreErrors: Set<Any>
    ): OutboundRecord<OutboundMetadata> {
        // The value record carries valueSchema, so the value is encoded with the caller's schema
        // and the key with keySchema.
        val value = value
        val key = getFormattedKey()
        val schema = value.schema
        val serialized = serialize(value, schema)
        val bytes = serialized.toByteArray()
        // The key is sent as separately encoded bytes and the value as an Avro body with the
        // "application/avro" content type.
        return InbuiltBytesOutboundRecord(
            key,
            bytes,
            "application/avro",
            outboundMetadata,
            ignoreErrors
        )
    }

    override fun getFormattedKey(): ByteArray? {
        val key = key
        val serialized = serialize(key, keySchema)
        return serialized.toByteArray()
    }

    companion object {

        /**
         * Name of the one optional field in the value schema, used both in validation and when
         * setting bins.
         */
        const val binsKey = "bins"

        private val log = KotlinLogging.logger {}

        /**
         * Each field factory returns a new Field on every call, because Avro lets a Field instance
         * belong to only one record schema.
         */
        fun namespaceField() : Field {
            return Field("namespace", Schema.create(Schema.Type.STRING))
        }

        fun setField() : Field {
            val types: Array<Schema> = arrayOf(
                Schema.create(Schema.Type.NULL),
                Schema.create(Schema.Type.STRING)
            )
            // Null is the first branch of the union, which lets the default be null.
            return Field("set", Schema.createUnion(types.toList()), "set",
                Field.NULL_DEFAULT_VALUE)
        }

        fun userKeyField() : Field {
            val types : Array<Schema> = arrayOf(
                Schema.create(Schema.Type.NULL),
                Schema.create(Schema.Type.LONG),
                Schema.create(Schema.Type.DOUBLE),
                Schema.create(Schema.Type.BYTES),
                Schema.create(Schema.Type.STRING)
            )
            return Field("userKey", Schema.createUnion(types.toList()), "user key",
                Field.NULL_DEFAULT_VALUE)
        }

        fun digestField() : Field {
            return Field("digest", Schema.create(Schema.Type.BYTES))
        }

        /**
         * The key record, encoded on its own by getFormattedKey.
         */
        val keySchema: Schema = Schema.createRecord(
            "AerospikeOutboundKey", "Aerospike key schema", "com.aerospike.connect", false,
            arrayOf(
                namespaceField(),
                setField(),
                userKeyField(),
                digestField()
            ).toList()
        )

        /**
         * The operation string ("write" or "delete") is stored under the field name "msg".
         */
        fun operationField() : Field {
            return Field("msg", Schema.create(Schema.Type.STRING))
        }

        fun expiryField() : Field {
            val types: Array<Schema> = arrayOf(
                Schema.create(Schema.Type.NULL),
                Schema.create(Schema.Type.INT)
            )
            return Field("exp", Schema.createUnion(types.toList()), "expiry", Field.NULL_DEFAULT_VALUE)
        }

        fun lutField() : Field {
            val types: Array<Schema> = arrayOf(
                Schema.create(Schema.Type.NULL),
                Schema.create(Schema.Type.LONG)
            )
            return Field("lut", Schema.createUnion(types.toList()), "lut", Field.NULL_DEFAULT_VALUE)
        }

        fun generationField() : Field {
            val types: Array<Schema> = arrayOf(
                Schema.create(Schema.Type.NULL),
                Schema.create(Schema.Type.INT)
            )
            return Field("gen", Schema.createUnion(types.toList()), "generation", Field.NULL_DEFAULT_VALUE)
        }

        fun durableDeleteField() : Field {
            val types: Array<Schema> = arrayOf(
                Schema.create(Schema.Type.NULL),
                Schema.create(Schema.Type.BOOLEAN)
            )
            return Field("durable", Schema.createUnion(types.toList()), "durable delete", Field.NULL_DEFAULT_VALUE)
        }

        /**
         * The reference that value schemas are checked against. It repeats the four key fields and
         * adds operation, generation, last update time, expiry and durable-delete fields.
         */
        fun metadataSchema() : Schema {
            return Schema.createRecord(
                "AerospikeOutboundMetadata", "Aerospike metadata key schema", "com.aerospike.connect", false,
                arrayOf(
                    namespaceField(),
                    setField(),
                    userKeyField(),
                    digestField(),
                    operationField(),
                    generationField(),
                    lutField(),
                    expiryField(),
                    durableDeleteField()
                ).toList()
            )
        }

        fun assertSchemaValid(schema: Schema) {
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

            // Compares with Field equality, so a caller's field must match name, type and default
            // exactly. Extra fields in the caller's schema are allowed.
            for (field in metadataSchema().fields) {
                val schemaField = schema.getField(field.name())
                if (schemaField == null || field != schemaField) {
                    throw Exception(
                        "Metadata schema mismatch for field ${field.name()}, expected $field, but is $schemaField"
                    )
                }
            }
        }

        /**
         * A missing bins field only logs a warning, and putValue will then reject every bin.
         */
        private fun assertBinsSchemaValid(schema: Schema) {
            val binsField = schema.getField(binsKey)
            if (binsField == null) {
                log.warn{"Field for \"${binsKey}\" missing in schema $schema. This schema is valid when XDR is " +
                        "configured to ship only metadata and no bins."}
                return
            }
            val binsSchema = binsField.schema()
            if (binsSchema.type != Schema.Type.UNION) {
                throw Exception("Bins has to be a union of the record type and null type")
            }
            // For example, a union of null, a record and string fails here even though it contains
            // both required branches.
            if (binsSchema.types.size != 2) {
                throw Exception("Bins has to be a union of record type and a null type")
            }
            if (binsSchema.types.none { it.type == Schema.Type.NULL }) {
                throw Exception("Bins has to be a union having null as one of the type")
            }
            if (getBinsSchema(binsSchema) == null) {
                throw Exception("Bins has to be a union of having record as one of the type")
            }
        }

        /**
         * Returns the first record branch of the union, or null when there is none, which
         * validation treats as an error.
         */
        private fun getBinsSchema(binsSchema: Schema): Schema? {
            return binsSchema.types.firstOrNull { it.type == Schema.Type.RECORD }
        }
    }
}
