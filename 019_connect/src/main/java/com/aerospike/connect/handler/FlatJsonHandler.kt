/*
 * Turns record events into two JSON streams: one key object per record on the key output, and one
 * flat payload object per record on the value output. recordStart opens the payload and writes the
 * key plus a metadata object, bin callbacks add top-level fields, and recordEnd closes the payload
 * and flushes both streams. Nested lists and maps push contexts onto a stack, and each element
 * callback asks the innermost context whether it is at a field-name position, then reports the
 * write back to that context. recordDelete writes a complete key and payload in a single call.
 */
package com.aerospike.connect.handler

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.ListOrder
import com.aerospike.connect.data.MapOrder
import com.aerospike.connect.data.Metadata
import com.aerospike.connect.data.ParticleType
import com.aerospike.connect.data.Value
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParseException
import mu.KotlinLogging
import java.io.DataOutput
import java.io.IOException
import java.math.BigInteger
import java.nio.ByteBuffer
import java.util.Stack

/**
 * A [ContentHandler] which retains a flat structure for record payloads.
 */
class FlatJsonHandler(
    keyOut: DataOutput,
    valueOut: DataOutput,
    private val metadataKey: String
) : ContentHandler, JsonRootHandler {
    /**
     * Open list and map contexts, with the innermost one on top.
     */
    private val context = Stack<AbstractJsonContext>()
    /**
     * Mirrors the top of the stack and is null when no list or map is open; element callbacks
     * dereference it with !!, so they work only inside an open list or map.
     */
    private var currentContext: AbstractJsonContext? = null
    /**
     * Both generators come from the shared factory; their output is pushed to the streams only by
     * flush() in recordEnd or recordDelete.
     */
    private val payloadGenerator = jsonFactory.createGenerator(valueOut)
    private val keyGenerator = jsonFactory.createGenerator(keyOut)

    /**
     * The payload object stays open after this call so that bin callbacks can add fields to it;
     * recordEnd closes it.
     */
    override fun recordStart(key: Key, meta: Metadata, nBins: Int) {
        try {
            payloadGenerator.writeStartObject()
            writeKey(keyGenerator, key)
            writeMetadata(key, meta)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * Each call writes a complete, closed object to the given generator.
     */
    private fun writeKey(generator: JsonGenerator, key: Key) {
        generator.writeStartObject()
        writeKeyData(generator, key)
        generator.writeEndObject()
    }

    /**
     * Nests the metadata under the configured name; for example, with metadataKey "meta" this
     * gives {"meta":{"namespace":...,"msg":"write","gen":...,"lut":...,"exp":...}} ahead of the
     * bin fields.
     */
    private fun writeMetadata(key: Key, meta: Metadata) {
        payloadGenerator.writeFieldName(metadataKey)
        payloadGenerator.writeStartObject()
        writeKeyData(payloadGenerator, key)
        payloadGenerator.writeStringField("msg", "write")
        payloadGenerator.writeNumberField("gen", meta.generation)
        payloadGenerator.writeNumberField("lut", meta.lastUpdateTime)
        payloadGenerator.writeNumberField("exp", meta.expiryTime)
        payloadGenerator.writeEndObject()
    }

    /**
     * "set" and "userKey" are left out when null, while "digest" is always written as a base64
     * string by Jackson's binary encoding.
     */
    private fun writeKeyData(generator: JsonGenerator, key: Key) {
        generator.writeStringField("namespace", key.namespace)
        if (key.set != null) {
            generator.writeStringField("set", key.set)
        }
        if (key.userKey != null) {
            // A user key of any other value type throws a plain Exception; the bin and value
            // callbacks wrap only IOExceptions in ContentHandlerException.
            when (key.userKey) {
                is Value.StringValue -> generator.writeStringField("userKey", key.userKey.asString)
                is Value.LongValue -> generator.writeNumberField("userKey", key.userKey.asInteger)
                is Value.DoubleValue -> generator.writeNumberField("userKey", key.userKey.asDouble)
                is Value.BlobValue -> generator.writeBinaryField("userKey", key.userKey.asBlob)
                else -> throw Exception("invalid user key type: ${key.userKey.javaClass}")
            }
        }
        generator.writeBinaryField("digest", key.digest)
    }

    /**
     * Unlike the write path, this opens, closes and flushes the payload itself, so it does not
     * depend on recordEnd.
     */
    override fun recordDelete(key: Key, durableDelete: Boolean) {
        try {
            writeKey(keyGenerator, key)
            payloadGenerator.writeStartObject()
            payloadGenerator.writeFieldName(metadataKey)
            payloadGenerator.writeStartObject()
            writeKeyData(payloadGenerator, key)
            payloadGenerator.writeStringField("msg", "delete")
            payloadGenerator.writeBooleanField("durable", durableDelete)
            payloadGenerator.writeEndObject()
            payloadGenerator.writeEndObject()
            flush()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * Bins become top-level payload fields next to the metadata field, which keeps the structure
     * flat.
     */
    override fun integerBin(name: String, value: Long) {
        try {
            payloadGenerator.writeNumberField(name, value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun doubleBin(name: String, value: Double) {
        try {
            payloadGenerator.writeNumberField(name, value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun stringBin(name: String, value: String) {
        try {
            payloadGenerator.writeStringField(name, value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * Copies capacity() bytes into a fresh array with a relative get, which advances the buffer's
     * position.
     */
    override fun blobBin(name: String, type: ParticleType, value: ByteBuffer) {
        try {
            val data = ByteArray(value.capacity())
            value[data]
            payloadGenerator.writeBinaryField(name, data)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * The GeoJSON text is embedded as a nested JSON structure rather than a string, so invalid
     * JSON fails the record.
     */
    override fun geoJsonBin(name: String, value: String) {
        try {
            log.debug("Parsing GeoJSON value: \"{}\"", value)
            val parser = jsonFactory.createParser(value)
            // The parser must first sit on the opening token, or copyCurrentStructure has nothing
            // to copy.
            parser.nextToken()
            payloadGenerator.writeFieldName(name)
            payloadGenerator.copyCurrentStructure(parser)
        } catch (e: JsonParseException) {
            // JsonParseException is a subclass of IOException, so it has to be caught first to get
            // the GeoJSON-specific message.
            throw ContentHandlerException("error parsing GeoJSON value", e)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * The field name comes first so that the array opened by listValueStart becomes that field's
     * value.
     */
    override fun listBin(name: String, size: Int, order: ListOrder) {
        try {
            payloadGenerator.writeFieldName(name)
            listValueStart(size)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun mapBin(name: String, size: Int, order: MapOrder) {
        try {
            payloadGenerator.writeFieldName(name)
            mapValueStart(size)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun listValueStart(size: Int) {
        try {
            // The context is pushed before its start token is written, so the callbacks for its
            // elements target it.
            val ctx = JsonArrayContext(this, size)
            startContext(ctx)
            ctx.writeStart(payloadGenerator)
            // An empty list gets no element callbacks that would close it, so it is closed at once
            // as [], and the enclosing context, if any, counts it as one value.
            if (size == 0) {
                endContext()
            }
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun mapValueStart(size: Int) {
        try {
            val ctx = JsonObjectContext(this, size)
            startContext(ctx)
            ctx.writeStart(payloadGenerator)
            if (size == 0) {
                endContext()
            }
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun recordEnd() {
        try {
            // This check runs only when JVM assertions are enabled; it expects every nested list
            // and map to be closed.
            assert(context.isEmpty())
            payloadGenerator.writeEndObject()
            flush()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun nilValue() {
        // At a map-key position, nil, boolean, float, binary and extension values are rejected,
        // because only integers and strings are turned into JSON field names.
        if (currentContext!!.fieldNameExpected()) {
            throw ContentHandlerException("field name expected, but received nil value")
        }
        try {
            payloadGenerator.writeNull()
            currentContext!!.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun booleanValue(value: Boolean) {
        if (currentContext!!.fieldNameExpected()) {
            throw ContentHandlerException("field name expected, but received boolean value")
        }
        try {
            payloadGenerator.writeBoolean(value)
            currentContext!!.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun integerValue(value: Long) {
        try {
            if (currentContext!!.fieldNameExpected()) {
                // An integer map key becomes a field name in its decimal form, so key 5 is written
                // as "5".
                payloadGenerator.writeFieldId(value)
            } else {
                payloadGenerator.writeNumber(value)
            }
            currentContext!!.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun integerValue(value: BigInteger) {
        try {
            if (currentContext!!.fieldNameExpected()) {
                // BigInteger keys use toString for the same reason, because JSON field names must
                // be strings.
                payloadGenerator.writeFieldName(value.toString())
            } else {
                payloadGenerator.writeNumber(value)
            }
            currentContext!!.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun floatValue(value: Double) {
        if (currentContext!!.fieldNameExpected()) {
            throw ContentHandlerException("field name expected, but received float value")
        }
        try {
            payloadGenerator.writeNumber(value)
            currentContext!!.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun binaryValue(value: ByteBuffer) {
        if (currentContext!!.fieldNameExpected()) {
            throw ContentHandlerException("field name expected, but received binary value")
        }
        try {
            // Binary values come out as base64 strings.
            writeBinary(payloadGenerator, value)
            currentContext!!.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * The extension type byte is dropped and only the payload bytes are written.
     */
    override fun extensionValue(type: Byte, value: ByteBuffer) {
        if (currentContext!!.fieldNameExpected()) {
            throw ContentHandlerException("field name expected, but received extension value")
        }
        try {
            writeBinary(payloadGenerator, value)
            currentContext!!.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * The same string becomes either an object key or a value, depending on the position in the
     * current context.
     */
    override fun stringValue(value: String) {
        try {
            if (currentContext!!.fieldNameExpected()) {
                payloadGenerator.writeFieldName(value)
            } else {
                payloadGenerator.writeString(value)
            }
            currentContext!!.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun geoJsonValue(value: String) {
        if (currentContext!!.fieldNameExpected()) {
            throw Error("field name expected, but received GeoJson value")
        }
        try {
            val parser = jsonFactory.createParser(value)
            parser.nextToken()
            // Copies the parsed structure in place as the list element or map value.
            payloadGenerator.copyCurrentStructure(parser)
            currentContext!!.valueWritten()
        } catch (e: JsonParseException) {
            throw ContentHandlerException("error parsing GeoJSON value", e)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * Setting currentContext here routes later element callbacks to the newly opened list or map.
     */
    private fun startContext(ctx: AbstractJsonContext) {
        log.debug("starting new context: {}", ctx)
        currentContext = ctx
        context.push(ctx)
    }

    /**
     * The popped context writes its own closing token.
     */
    override fun endContext() {
        val prevContext = context.pop()
        prevContext.writeEnd(payloadGenerator)
        log.debug("context ended: {}", prevContext)
        if (context.isEmpty()) {
            currentContext = null
        } else {
            currentContext = context.peek()
            // The closed list or map is one element of its parent, so the parent records a written
            // value; for {"a":[1,2]}, closing the list completes the value for "a".
            currentContext!!.valueWritten()
            log.debug("current context: {}", currentContext)
        }
    }

    private fun writeMessageHeader(msgType: String) {
        payloadGenerator.writeStartObject()
        payloadGenerator.writeStringField("msg", msgType)
    }

    private fun writeBinary(generator: JsonGenerator, value: ByteBuffer) {
        // For a heap buffer, bytes are written straight from the backing array starting at
        // arrayOffset with capacity() as the length, so no copy is made; otherwise they are copied
        // out first.
        if (value.hasArray()) {
            generator.writeBinary(
                value.array(),
                value.arrayOffset(),
                value.capacity()
            )
        } else {
            val data = ByteArray(value.capacity())
            value[data]
            generator.writeBinary(data)
        }
    }

    /**
     * Flushing both generators pushes the payload and the key to their outputs together.
     */
    private fun flush() {
        payloadGenerator.flush()
        keyGenerator.flush()
    }

    companion object {
        private val log = KotlinLogging.logger {}
        /**
         * One factory is shared by every handler instance.
         */
        private val jsonFactory = JsonFactory()
    }
}
