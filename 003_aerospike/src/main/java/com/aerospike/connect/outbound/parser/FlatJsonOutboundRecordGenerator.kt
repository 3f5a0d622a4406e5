/*
 * Streams one database record into two JSON documents through Jackson generators: a key object
 * written to keyGenerator and a value object written to valueGenerator. recordStart opens the
 * value object and writes the key plus a metadata sub-object under metadataKey. Each bin callback
 * then adds one field to that open object, with list and map bins nesting through context objects
 * pushed by startContext. recordEnd closes the value object and flushes, so calls must run start,
 * bins, end in that order. recordDelete is a separate one-shot path that writes key and metadata
 * only. Jackson IO failures are rethrown as ContentHandlerException.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.ListOrder
import com.aerospike.connect.data.MapOrder
import com.aerospike.connect.data.Value
import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.handler.ContentHandlerException
import com.aerospike.connect.handler.JsonArrayContext
import com.aerospike.connect.handler.JsonObjectContext
import com.aerospike.connect.outbound.AerospikeOperation
import com.aerospike.connect.outbound.ParticleType
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParseException
import java.io.ByteArrayOutputStream
import java.io.DataOutput
import java.io.DataOutputStream
import java.io.IOException
import java.nio.ByteBuffer

class FlatJsonOutboundRecordGenerator(
    private val metadataKey: String,
    private val stringifyMapKeys: Boolean,
    valueOut: ByteArrayOutputStream = ByteArrayOutputStream(),
    keyOut: ByteArrayOutputStream = ByteArrayOutputStream(),
    valueGenerator: JsonGenerator = jsonFactory.createGenerator(DataOutputStream(valueOut) as DataOutput),
    keyGenerator: JsonGenerator = jsonFactory.createGenerator(DataOutputStream(keyOut) as DataOutput)
) : BaseJsonOutputGenerator(stringifyMapKeys, valueOut, keyOut, valueGenerator, keyGenerator) {

    /**
     * Leaves the value object open on purpose so that the bin callbacks that follow can add fields
     * to it; recordEnd closes it.
     */
    override fun recordStart(xdrRecordMetadata: XdrRecordMetadata) {
        try {
            valueGenerator.writeStartObject()
            writeKey(keyGenerator, xdrRecordMetadata.key)
            writeMetadata(xdrRecordMetadata)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * Writes a complete standalone key object, such as {"namespace":"ns","digest":"..."}, into the
     * given generator.
     */
    private fun writeKey(generator: JsonGenerator, key: Key) {
        generator.writeStartObject()
        writeKeyData(generator, key)
        generator.writeEndObject()
    }

    /**
     * Writes the metadata under the field name metadataKey, inside the value object that the
     * caller has already opened. For a DURABLE_DELETE with generation 3, the result is
     * {"namespace":"ns","digest":"...","msg":"delete","durable":true,"gen":3}. Any operation other
     * than WRITE is reported as a delete. gen, lut and exp are left out when they are null.
     */
    private fun writeMetadata(metadata: XdrRecordMetadata) {
        valueGenerator.writeFieldName(metadataKey)
        valueGenerator.writeStartObject()
        writeKeyData(valueGenerator, metadata.key)

        if (metadata.operation == AerospikeOperation.WRITE) {
            valueGenerator.writeStringField("msg", "write")
        } else {
            valueGenerator.writeStringField("msg", "delete")
            if (metadata.operation == AerospikeOperation.DURABLE_DELETE) {
                valueGenerator.writeBooleanField("durable", true)
            }
        }

        metadata.generation?.also { valueGenerator.writeNumberField("gen", it) }
        metadata.lastUpdateTimeMs?.also { valueGenerator.writeNumberField("lut", it) }
        metadata.expiryTime?.also { valueGenerator.writeNumberField("exp", it) }

        valueGenerator.writeEndObject()
    }

    /**
     * Shared by the key document and the metadata, so both carry the same namespace, optional set,
     * optional userKey and digest fields.
     */
    private fun writeKeyData(generator: JsonGenerator, key: Key) {
        generator.writeStringField("namespace", key.namespace)
        key.set?.also { set -> generator.writeStringField("set", set) }

        val userKey = key.userKey
        userKey?.also {
            when (userKey) {
                is Value.StringValue -> generator.writeStringField("userKey", userKey.asString)
                is Value.LongValue -> generator.writeNumberField("userKey", userKey.asInteger)
                is Value.DoubleValue -> generator.writeNumberField("userKey", userKey.asDouble)
                is Value.BlobValue -> generator.writeBinaryField("userKey", userKey.asBlob)
                else -> {
                    // This is a plain Exception, not an IOException, so the callers' catch blocks
                    // let it through unwrapped.
                    throw Exception("invalid user key type: ${key.userKey?.javaClass}")
                }
            }
        }

        // Jackson writes binary fields as base64 text.
        generator.writeBinaryField("digest", key.digest)
    }

    /**
     * Writes a complete value document that holds only the metadata object, with no bins, then
     * flushes it; it is not paired with recordStart or recordEnd.
     */
    override fun recordDelete(xdrRecordMetadata: XdrRecordMetadata) {
        try {
            writeKey(keyGenerator, xdrRecordMetadata.key)
            valueGenerator.writeStartObject()
            writeMetadata(xdrRecordMetadata)
            valueGenerator.writeEndObject()
            flush()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun booleanBin(name: String, value: Boolean) {
        try {
            valueGenerator.writeBooleanField(name, value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun integerBin(name: String, value: Long) {
        try {
            valueGenerator.writeNumberField(name, value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun doubleBin(name: String, value: Double) {
        try {
            valueGenerator.writeNumberField(name, value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun stringBin(name: String, value: String) {
        try {
            valueGenerator.writeStringField(name, value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * Copies the buffer's remaining bytes, from position to limit, into a new array; the buffer's
     * position is advanced to its limit.
     */
    override fun blobBin(name: String, type: ParticleType, value: ByteBuffer) {
        try {
            val data = ByteArray(value.remaining())
            value[data]
            valueGenerator.writeBinaryField(name, data)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun geoJsonBin(name: String, value: String) {
        try {
            // Quickly validate the JSON:
            log.trace("Parsing GeoJSON value: \"{}\"", value)
            // Parsing the string both validates it and supplies the tokens to copy, so the GeoJSON
            // is embedded as a nested JSON structure, not as an escaped string.
            val parser = jsonFactory.createParser(value)
            // Moves the parser onto its first token, because copyCurrentStructure copies starting
            // from the current token.
            parser.nextToken()
            valueGenerator.writeFieldName(name)
            valueGenerator.copyCurrentStructure(parser)
        } catch (e: JsonParseException) {
            throw ContentHandlerException("error parsing GeoJSON value", e)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * The list order is not written into the output.
     */
    override fun listBin(name: String, size: Int, order: ListOrder) {
        try {
            valueGenerator.writeFieldName(name)
            listValueStart(size)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun mapBin(name: String, size: Int, order: MapOrder) {
        try {
            valueGenerator.writeFieldName(name)
            mapValueStart(size)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * The context is pushed before its opening token is written, so any nested values that follow
     * attach to this array.
     */
    override fun listValueStart(size: Int) {
        try {
            val ctx = JsonArrayContext(this, size)
            startContext(ctx)
            ctx.writeStart(valueGenerator)
            // An empty list gets no element callbacks to close it, so its context is ended here
            // right away, for example writing [] for size 0.
            if (size == 0) {
                endContext()
            }
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun mapValueStart(size: Int) {
        try {
            // Passes stringifyMapKeys on so that the context can decide how map keys are written.
            val ctx = JsonObjectContext(this, size, stringifyMapKeys)
            startContext(ctx)
            ctx.writeStart(valueGenerator)
            if (size == 0) {
                endContext()
            }
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun recordEnd() {
        try {
            // Every list and map context must have been ended by this point, otherwise the closing
            // brace would land inside an open container.
            assert(context.isEmpty())
            valueGenerator.writeEndObject()
            flush()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }
}
