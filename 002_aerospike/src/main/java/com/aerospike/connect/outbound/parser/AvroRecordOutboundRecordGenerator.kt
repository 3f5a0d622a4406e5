/*
 * Turns one change record into an Avro key record and an Avro value record, then binary-encodes
 * both. A caller starts each record with recordStart or recordDelete, feeds bins through putValue,
 * closes a write with recordEnd, and then asks for getFormattedRecord and getFormattedKey. The
 * builders are mutable state shared across records: keyBuilder lives as long as the object and is
 * overwritten field by field, while valueBuilder and binsBuilder are replaced at each start. The
 * companion object fixes the key schema and the metadata fields that a supplied value schema must
 * match exactly.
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
import org.apache.avro.Schema
import org.apache.avro.generic.GenericDatumWriter
import org.apache.avro.generic.GenericRecord
import org.apache.avro.generic.GenericRecordBuilder
import org.apache.avro.io.BinaryEncoder
import org.apache.avro.io.EncoderFactory
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * The value schema is validated in init, so a schema without matching metadata fields or without a
 * nullable bins record fails at construction rather than on the first record.
 */
class AvroRecordOutboundRecordGenerator(
    private val valueSchema: Schema,
    stringifyMapKeys: Boolean
) : AbstractHandler(), StreamingOutboundRecordGenerator {

    /**
     * Built once and never reset; putKeyData sets all four key fields on every record, so no value
     * from a previous record survives into the next key.
     */
    private val keyBuilder = GenericRecordBuilder(keySchema)
    /**
     * These lateinit builders exist only after recordStart (or recordDelete for valueBuilder);
     * calling putValue or getValue earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var valueBuilder: GenericRecordBuilder
    private val avroConverter = GenericAvroConverter(stringifyMapKeys)
    private lateinit var binsSchema: Schema
    private lateinit var binsBuilder: GenericRecordBuilder

    init {
        if (valueSchema.type != Schema.Type.RECORD) {
            throw Exception("schema type should be record, but is ${valueSchema.type}")
        }

        assertSchemaValid(valueSchema)
    }

    companion object {
        /**
         * Every field comes from a factory function rather than a shared constant, because an Avro
         * Field object can belong to only one record schema and reusing it raises an error.
         */
        val keySchema: Schema = Schema.createRecord(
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

        const val binsKey = "bins"

        fun namespaceField(): Schema.Field {
            return Schema.Field("namespace", Schema.create(Schema.Type.STRING))
        }

        fun setField(): Schema.Field {
            // Null is the first union branch so that the null default is valid, since Avro checks
            // a union field's default against its first branch.
            return Schema.Field(
                "set",
                Schema.createUnion(Schema.create(Schema.Type.NULL), Schema.create(Schema.Type.STRING)),
                "set",
                Schema.Field.NULL_DEFAULT_VALUE
            )
        }

        fun userKeyField(): Schema.Field {
            // Each non-null branch matches one case of the user key conversion in putKeyData.
            return Schema.Field(
                "userKey",
                Schema.createUnion(
                    Schema.create(Schema.Type.NULL),
                    Schema.create(Schema.Type.LONG),
                    Schema.create(Schema.Type.DOUBLE),
                    Schema.create(Schema.Type.BYTES),
                    Schema.create(Schema.Type.STRING)
                ),
                "user key",
                Schema.Field.NULL_DEFAULT_VALUE
            )
        }

        fun digestField(): Schema.Field {
            return Schema.Field("digest", Schema.create(Schema.Type.BYTES))
        }

        // metadata

        fun operationField(): Schema.Field {
            return Schema.Field("msg", Schema.create(Schema.Type.STRING))
        }

        fun expiryField(): Schema.Field {
            return Schema.Field(
                "exp",
                Schema.createUnion(Schema.create(Schema.Type.NULL), Schema.create(Schema.Type.INT)),
                "expiry",
                Schema.Field.NULL_DEFAULT_VALUE
            )
        }

        fun lutField(): Schema.Field {
            return Schema.Field(
                "lut",
                Schema.createUnion(Schema.create(Schema.Type.NULL), Schema.create(Schema.Type.LONG)),
                "lut",
                Schema.Field.NULL_DEFAULT_VALUE
            )
        }

        fun generationField(): Schema.Field {
            return Schema.Field(
                "gen",
                Schema.createUnion(Schema.create(Schema.Type.NULL), Schema.create(Schema.Type.INT)),
                "generation",
                Schema.Field.NULL_DEFAULT_VALUE
            )
        }

        fun durableDeleteField(): Schema.Field {
            return Schema.Field(
                "durable",
                Schema.createUnion(Schema.create(Schema.Type.NULL), Schema.create(Schema.Type.BOOLEAN)),
                "durable delete",
                Schema.Field.NULL_DEFAULT_VALUE
            )
        }

        /**
         * A new schema is built on each call, so its fields are fresh objects that can be compared
         * against another schema's fields.
         */
        fun metadataSchema(): Schema {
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
                    generationField(),
                    lutField(),
                    expiryField(),
                    durableDeleteField()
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

        internal fun assertMetadataSchemaValid(schema: Schema) {
            if (schema.type != Schema.Type.RECORD) {
                throw Exception("Metadata schema has to be a record type, but is ${schema.type}")
            }
            // Fields in the supplied schema that are not metadata fields, such as bins, are
            // ignored by this check.
            val metadataFields = metadataSchema().fields
            for (expected in metadataFields) {
                val value = schema.getField(expected.name())
                // Avro field equality compares each field's schema and default, so declaring set
                // as ["string","null"] instead of ["null","string"] fails here even though the
                // name matches.
                if (value == null || expected != value) {
                    throw Exception("Metadata schema mismatch for field ${expected.name()}, expected $expected, but is $value")
                }
            }
        }

        private fun assertBinsSchemaValid(schema: Schema) {
            val binsSchema = schema.getField(binsKey)?.schema()
                ?: throw Exception("Field $binsKey not specified.")
            // Together these checks accept exactly a two-branch union of null and a record, for
            // example ["null", BinsRecord]; ["null","string"] passes the first three checks and
            // fails at the record lookup.
            if (binsSchema.type != Schema.Type.UNION) {
                throw Exception("Bins has to be a union of the record type and null type")
            }
            if (binsSchema.types.size != 2) {
                throw Exception("Bins has to be a union of record type and a null type")
            }
            binsSchema.types.find { it.type == Schema.Type.NULL } ?: throw Exception(
                "Bins has to be a union having null as one of the type"
            )
            getBinsSchema(binsSchema) ?: throw Exception("Bins has to be a union of having record as one of the type")
        }

        private fun getBinsSchema(binsSchema: Schema): Schema? {
            return binsSchema.types.find { it.type == Schema.Type.RECORD }
        }
    }

    fun getKey(): GenericRecord {
        return keyBuilder.build()
    }

    fun getValue(): GenericRecord {
        return valueBuilder.build()
    }

    /**
     * An unknown bin name raises before the try block, and any conversion or builder failure is
     * wrapped in ContentHandlerException.
     */
    override fun putValue(name: String, value: Any?) {
        val fieldSchema = binsSchema.getField(name)?.schema()
            ?: throw ContentHandlerException("field with name $name not defined in schema")
        try {
            val fieldValue = avroConverter.convert(
                value, fieldSchema
            )
            binsBuilder.set(name, fieldValue)
        } catch (e: Exception) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * valueBuilder must be created before setMetadata, which writes into it. The bins record
     * schema is taken from the validated union again on each record, and the !! relies on the
     * constructor check having found a record branch.
     */
    override fun recordStart(xdrRecordMetadata: XdrRecordMetadata) {
        putKeyData(xdrRecordMetadata.key, keyBuilder)
        valueBuilder = GenericRecordBuilder(valueSchema)
        setMetadata(xdrRecordMetadata)

        val binsSchema = valueSchema.getField(binsKey).schema()
        this.binsSchema = getBinsSchema(binsSchema)!!
        binsBuilder = GenericRecordBuilder(this.binsSchema)
    }

    private fun setMetadata(metadata: XdrRecordMetadata) {
        val key = metadata.key
        putKeyData(key, valueBuilder)

        // Every operation other than WRITE is labelled "delete", including both delete variants.
        val operationString = if (metadata.operation == AerospikeOperation.WRITE) {
            "write"
        } else {
            "delete"
        }

        valueBuilder.set("msg", operationString)
        valueBuilder.set("gen", metadata.generation)
        valueBuilder.set("lut", metadata.lastUpdateTimeMs)
        valueBuilder.set("exp", metadata.expiryTime)

        // Writes leave durable at its null default; only deletes record whether the delete was
        // durable.
        if (metadata.operation.isDelete()) {
            val durable = metadata.operation == AerospikeOperation.DURABLE_DELETE
            valueBuilder.set("durable", durable)
        }
    }

    private fun putKeyData(key: Key, recordBuilder: GenericRecordBuilder) {
        recordBuilder.set("namespace", key.namespace)
        recordBuilder.set("set", key.set)
        // User keys become the Avro type of the matching union branch; a blob is wrapped in a
        // ByteBuffer because generic Avro BYTES values are ByteBuffers.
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
        return ByteBuffer.wrap(bytes)
    }

    /**
     * The bins field is set to its null branch, so a delete carries key and metadata only;
     * binsBuilder is neither rebuilt nor used.
     */
    override fun recordDelete(xdrRecordMetadata: XdrRecordMetadata) {
        putKeyData(xdrRecordMetadata.key, keyBuilder)
        valueBuilder = GenericRecordBuilder(valueSchema)
        setMetadata(xdrRecordMetadata)
        valueBuilder.set(binsKey, null)
    }

    override fun recordEnd() {
        // Building the bins record fails if any bin field without a default was never given a
        // value through putValue.
        valueBuilder.set(binsKey, binsBuilder.build())
    }

    /**
     * A new writer and encoder are made per call; the binary encoder buffers its output, so
     * without the flush the returned stream could be missing bytes.
     */
    private fun serialize(record: GenericRecord, schema: Schema): ByteArrayOutputStream {
        val out = ByteArrayOutputStream()
        val writer = GenericDatumWriter<GenericRecord>(schema)
        val encoder: BinaryEncoder = EncoderFactory.get().binaryEncoder(out, null)
        writer.write(record, encoder)
        encoder.flush()
        return out
    }

    /**
     * The value is encoded with its own schema, which is valueSchema, and the key with the fixed
     * keySchema; both come from the builders as they stand after the last record.
     */
    override fun getFormattedRecord(outboundMetadata: OutboundMetadata): OutboundRecord<OutboundMetadata> {
        val value = getValue()
        val key = getFormattedKey()

        val messageBytes = serialize(value, value.schema).toByteArray()
        return InbuiltBytesOutboundRecord(key, messageBytes, "application/avro", outboundMetadata)
    }

    override fun getFormattedKey(): ByteArray? {
        return serialize(getKey(), keySchema).toByteArray()
    }
}
