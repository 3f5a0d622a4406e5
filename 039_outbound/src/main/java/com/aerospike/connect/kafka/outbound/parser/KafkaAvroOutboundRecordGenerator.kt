/*
 * Turns Aerospike change records into Avro key and value records and serializes each with a Kafka
 * Avro serializer. For each record the caller must first call recordStart for a write or
 * recordDelete for a delete. Either call fills the reused key builder and replaces the value
 * builder. Writes then add bins through putValue, and getFormattedRecord builds both records and
 * serializes them for the topic. The companion object checks the value schema when the generator
 * is constructed and defines the fixed metadata record schema that deletes and the optional
 * metadata field use.
 */
package com.aerospike.connect.kafka.outbound.parser

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.Value
import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.handler.AbstractHandler
import com.aerospike.connect.handler.ContentHandlerException
import com.aerospike.connect.handler.KafkaAvroConverter
import com.aerospike.connect.outbound.AerospikeOperation
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.format.OutboundRecord
import com.aerospike.connect.outbound.parser.AvroRecordOutboundRecordGenerator
import com.aerospike.connect.outbound.parser.InbuiltBytesOutboundRecord
import com.aerospike.connect.outbound.parser.StreamingOutboundRecordGenerator

import io.confluent.kafka.serializers.KafkaAvroSerializer

import java.nio.ByteBuffer

import org.apache.avro.Schema
import org.apache.avro.generic.GenericRecord
import org.apache.avro.generic.GenericRecordBuilder

/**
 * The purpose of this class is to convert supported Aerospike Bins into
 * Avro records and then serialize them with the Kafka Avro serializers.
 *
 * The caller primarily provides the following to this class:
 * 1. key/metadata information about the originating Aerospike record - recordStart
 * 2. The actual values from the Aerospike record, matching the value schema - putValue
 *
 * The caller then calls getFormattedRecord() to get the serialized key and value.
 */
class KafkaAvroOutboundRecordGenerator(private val valueSchema: Schema,
        private val keySerializer: KafkaAvroSerializer,
        private val valueSerializer: KafkaAvroSerializer,
        private val topic: String,
        private val metadataKey: String? = null,
        stringifyMapKeys: Boolean) : AbstractHandler(),
        StreamingOutboundRecordGenerator {

    /**
     * Created once and reused: putKeyMetadata overwrites namespace, set, userKey and digest on
     * every record, setting userKey to null when the record has none.
     */
    private val keyBuilder = GenericRecordBuilder(AvroRecordOutboundRecordGenerator.keySchema)

    private val avroConverter = KafkaAvroConverter(stringifyMapKeys)

    /**
     * Assigned only by recordStart or recordDelete; calling putValue or reading value before
     * either throws UninitializedPropertyAccessException.
     */
    private lateinit var valueBuilder: GenericRecordBuilder



    init {
        // Validating here makes a bad schema fail when the factory builds the generator, not in
        // the middle of streaming records.
        assertSchemaValid(valueSchema, metadataKey)
    }

    val key: GenericRecord
        get() {
            return keyBuilder.build()
        }

    // this is called when retrieving the final record
    val value: GenericRecord
        get() {
            // Avro's GenericRecordBuilder.build throws if a schema field was never set and has no
            // default, so value-schema fields not filled by putValue need defaults.
            return valueBuilder.build()
        }

    override fun putValue(name: String, value: Any?) {
        // An unknown bin name gives a null field and a ContentHandlerException; conversion
        // failures are wrapped in the same exception type.
        val field = valueSchema.getField(name)
        val fieldSchema = field?.schema()
                ?: throw ContentHandlerException("field with name $name not defined in schema")
        // convert the value to the avro representation of the field's schema
        try {
            val fieldValue = avroConverter.convert(value, fieldSchema)
            valueBuilder.set(name, fieldValue)
        } catch (e: Exception) {
            throw ContentHandlerException(e)
        }
    }

    override fun recordStart(xdrRecordMetadata: XdrRecordMetadata) {
        putKeyMetadata(xdrRecordMetadata.key, keyBuilder)
        // A fresh builder per record keeps bins of the previous record from leaking into this one.
        valueBuilder = GenericRecordBuilder(valueSchema)

        // write metadata if required
        if (metadataKey != null) {
            // The init check already required this field, so this lookup only repeats that
            // guarantee.
            val schema = valueSchema.getField(metadataKey)?.schema() ?: throw Exception(
                "Field $metadataKey for metadata missing in schema $valueSchema"
            )
            val metadataBuilder = GenericRecordBuilder(schema)
            putMetadata(xdrRecordMetadata, metadataBuilder)
            // The metadata goes in as a nested record under the metadataKey field of the value.
            valueBuilder.set(metadataKey, metadataBuilder.build())
        }
    }

    /**
     * Copies the record metadata into the given builder
     */
    private fun putMetadata(metadata: XdrRecordMetadata, metaBuilder: GenericRecordBuilder) {
        putKeyMetadata(metadata.key, metaBuilder)
        // instead of enum just use string
        val operationString = if (metadata.operation == AerospikeOperation.WRITE) "write" else "delete"
        metaBuilder.set("msg", operationString)
        metaBuilder.set("gen", metadata.generation)
        metaBuilder.set("lut", metadata.lastUpdateTimeMs)
        metaBuilder.set("exp", metadata.expiryTime)
        // For writes, durable is left unset, so the value comes only from the field's schema
        // default.
        if (metadata.operation.isDelete) {
            // only print durable_delete if it is a delete
            metaBuilder.set(
                    "durable",
                    metadata.operation == AerospikeOperation.DURABLE_DELETE
            )
        }
    }

    private fun putKeyMetadata(key: Key, recordBuilder: GenericRecordBuilder) {
        recordBuilder.set("namespace", key.namespace)
        recordBuilder.set("set", key.set)

        val actualUserKey = key.userKey
        // Long keys are read through asInteger, and blob keys are wrapped in ByteBuffer because
        // Avro's generic bytes representation is a ByteBuffer. Any other Value subtype throws.
        val userKey = when (actualUserKey) {
            null -> null
            is Value.StringValue -> actualUserKey.asString
            is Value.LongValue -> actualUserKey.asInteger
            is Value.BlobValue -> convertBytes(actualUserKey.asBlob)
            is Value.DoubleValue -> actualUserKey.asDouble
            else -> throw Exception(
                    "invalid user key type: ${actualUserKey!!::class.java}"
            )
        }
        recordBuilder.set("userKey", userKey)
        recordBuilder.set("digest", convertBytes(key.digest))
    }

    /**
     * ByteBuffer.wrap shares the array without copying, so changes to the array after this call
     * show through in the record.
     */
    private fun convertBytes(bytes: ByteArray): ByteBuffer {
        return ByteBuffer.wrap(bytes)
    }


    override fun recordDelete(xdrRecordMetadata: XdrRecordMetadata) {
        // Deletes use metadataSchema as the value schema instead of valueSchema, whether or not
        // metadataKey is set, so delete messages carry only metadata.
        putKeyMetadata(xdrRecordMetadata.key, keyBuilder)
        valueBuilder = GenericRecordBuilder(metadataSchema())
        val key = xdrRecordMetadata.key
        putKeyMetadata(key, valueBuilder)
        putMetadata(xdrRecordMetadata, valueBuilder)
    }

    /**
     * No work is needed because both records are built lazily in getFormattedRecord.
     */
    override fun recordEnd() {
        // nothing to do
    }

    override fun getFormattedRecord(outboundMetadata: OutboundMetadata, ignoreErrors: Set<Any>): OutboundRecord<OutboundMetadata> {
        val key = getFormattedKey()
        // Reading value builds the record at this point, so all putValue calls for the record must
        // come before this call.
        val value = valueSerializer.serialize(topic, this.value)
        return InbuiltBytesOutboundRecord(
                key, value, "application/avro", outboundMetadata, ignoreErrors
        )
    }

    override fun getFormattedKey(): ByteArray? {
        // Builds the key record again from keyBuilder on each call, so repeated calls serialize
        // the same current key.
        return keySerializer.serialize(topic, key)
    }

    companion object {
        /**
         * Builds a new nine-field record schema on each call; it is both the value schema for
         * deletes and the reference that assertMetadataSchemaValid compares against.
         */
        fun metadataSchema(): Schema {
            return Schema.createRecord(
                    "AerospikeOutboundMetadata",
                    "Aerospike metadata key schema",
                    "com.aerospike.connect",
                    false,
                    listOf(
                            AvroRecordOutboundRecordGenerator.namespaceField(),
                            AvroRecordOutboundRecordGenerator.setField(),
                            AvroRecordOutboundRecordGenerator.userKeyField(),
                            AvroRecordOutboundRecordGenerator.digestField(),

                            AvroRecordOutboundRecordGenerator.operationField(),
                            AvroRecordOutboundRecordGenerator.durableDeleteField(),

                            AvroRecordOutboundRecordGenerator.generationField(),
                            AvroRecordOutboundRecordGenerator.lutField(),
                            AvroRecordOutboundRecordGenerator.expiryField()
                    )
            )
        }

        @Throws(Exception::class)
        fun assertSchemaValid(schema: Schema, metadataKey: String?) {
            // Only a record can hold named bin fields, so any other top-level type is rejected
            // before the field walk.
            if (schema.type != Schema.Type.RECORD) {
                throw Exception("schema type should be record, but is " + schema.type)
            }
            assertOnlyValidTypes(schema)

            if (metadataKey != null) {
                // check if metadata schema is the same as the one defined
                val metadataKeySchema = schema.getField(metadataKey)?.schema()
                        ?: throw Exception("metadata schema for field $metadataKey not defined")
                assertMetadataSchemaValid(metadataKeySchema)
            }
        }

        @Throws(Exception::class)
        internal fun assertMetadataSchemaValid(schema: Schema) {
            if (schema.type != Schema.Type.RECORD) {
                throw Exception("Metadata schema has to be a record type, but is ${schema.type}")
            }

            // Each reference field must exist under the same name and be equal to the reference
            // field, not just share its name. Extra fields in the user schema are allowed, because
            // only reference fields are looped over.
            for (field in metadataSchema().fields) {
                val value = schema.getField(field.name())
                if (value == null || field != value) {
                    throw Exception(
                            "Metadata schema mismatch for field ${field.name()}, " +
                                    "expected $field, but is $value"
                    )
                }
            }
        }

        @Throws(Exception::class)
        private fun assertOnlyValidTypes(schema: Schema) {
            // throws if the schema contains a type that is not supported
            when (schema.type) {
                // Primitive types pass at once; ENUM reaches the empty else branch and passes
                // without further checks.
                Schema.Type.NULL -> return
                Schema.Type.INT -> return
                Schema.Type.LONG -> return
                Schema.Type.FLOAT -> return
                Schema.Type.DOUBLE -> return
                Schema.Type.BOOLEAN -> return
                Schema.Type.STRING -> return
                Schema.Type.BYTES -> return
                // Every union branch is checked, so ["null","string"] passes but a union holding a
                // map throws.
                Schema.Type.UNION -> for (valueType in schema.types) {
                    assertOnlyValidTypes(valueType)
                }
                // Fixed types are rejected wherever they occur, including inside unions, arrays
                // and nested records.
                Schema.Type.FIXED -> throw Exception(
                        "fixed type not allowed"
                )
                // An array passes only if its element type passes, checked recursively.
                Schema.Type.ARRAY -> assertOnlyValidTypes(
                        schema.elementType
                )
                // Maps are rejected at any depth, including as array elements or union branches.
                Schema.Type.MAP -> throw Exception(
                        "Map type not allowed, has to be record type"
                )
                // Nested records are checked field by field, to any depth.
                Schema.Type.RECORD -> {
                    for (field in schema.fields) {
                        assertOnlyValidTypes(field.schema())
                    }
                }
                else -> {}
            }
        }
    }
}
