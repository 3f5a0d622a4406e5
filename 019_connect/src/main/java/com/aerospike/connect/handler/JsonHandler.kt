/*
 * Turns a sequence of content-handler callbacks into JSON messages. Each record or delete goes to
 * the payload output as one object, and its key also goes to the key output as an array.
 * recordStart opens the message and its "bins" array, each bin method appends one object, and
 * recordEnd closes both and flushes. List and map bins push contexts onto a stack; value callbacks
 * write into the top context and mark a value written, and endContext pops it, closes its JSON
 * container and counts it as one value of its parent. Inside an object context, integer and string
 * values become field names when a key is expected.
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
import org.slf4j.LoggerFactory
import java.io.DataOutput
import java.io.IOException
import java.math.BigInteger
import java.nio.ByteBuffer
import java.util.Stack

open class JsonHandler(payload: DataOutput, key: DataOutput) : ContentHandler, JsonRootHandler {

    companion object {
        private val logger = LoggerFactory.getLogger(JsonHandler::class.java)
        private val jsonFactory = JsonFactory()
    }

    /**
     * Open list and map containers, innermost on top; it must be empty by the time recordEnd runs.
     */
    private val context = Stack<AbstractJsonContext>()
    private val payloadGenerator: JsonGenerator = jsonFactory.createGenerator(payload)
    /**
     * Receives only key arrays, one for each recordStart or recordDelete, kept apart from the
     * payload messages.
     */
    private val keyGenerator: JsonGenerator = jsonFactory.createGenerator(key)

    /**
     * Mirrors the top of the context stack, or is null when no container is open; the value
     * callbacks dereference it with !!, so they may only be called inside a list or map bin.
     */
    private var currentContext: AbstractJsonContext? = null

    /**
     * Leaves the message object and its "bins" array open; recordEnd closes both, so each
     * recordStart needs a matching recordEnd after its bins.
     */
    override fun recordStart(key: Key, meta: Metadata, nBins: Int) {
        try {
            writeMessageHeader("write")
            payloadGenerator.writeFieldName("key")
            writeKey(payloadGenerator, key)
            payloadGenerator.writeNumberField("gen", meta.generation)
            payloadGenerator.writeNumberField("exp", meta.expiryTime)
            payloadGenerator.writeNumberField("lut", meta.lastUpdateTime)
            payloadGenerator.writeArrayFieldStart("bins")
            writeKey(keyGenerator, key)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * Unlike recordStart, this writes a complete message in one call: the object is closed and
     * both outputs are flushed here, and "durable" appears only when it is true.
     */
    override fun recordDelete(key: Key, durableDelete: Boolean) {
        try {
            writeMessageHeader("delete")
            payloadGenerator.writeFieldName("key")
            writeKey(payloadGenerator, key)
            if (durableDelete) {
                payloadGenerator.writeBooleanField("durable", true)
            }
            payloadGenerator.writeEndObject()
            writeKey(keyGenerator, key)
            flush()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun integerBin(name: String, value: Long) {
        try {
            payloadGenerator.writeStartObject()
            payloadGenerator.writeStringField("name", name)
            payloadGenerator.writeStringField("type", "int")
            payloadGenerator.writeNumberField("value", value)
            payloadGenerator.writeEndObject()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun doubleBin(name: String, value: Double) {
        try {
            payloadGenerator.writeStartObject()
            payloadGenerator.writeStringField("name", name)
            payloadGenerator.writeStringField("type", "float")
            payloadGenerator.writeNumberField("value", value)
            payloadGenerator.writeEndObject()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun stringBin(name: String, value: String) {
        try {
            payloadGenerator.writeStartObject()
            payloadGenerator.writeStringField("name", name)
            payloadGenerator.writeStringField("type", "str")
            payloadGenerator.writeStringField("value", value)
            payloadGenerator.writeEndObject()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun blobBin(name: String, type: ParticleType, value: ByteBuffer) {
        try {
            // Copies capacity() bytes with a relative get, which advances the buffer's position;
            // the emitted type is "blob" whatever the type argument is.
            val data = ByteArray(value.capacity())
            value[data]
            payloadGenerator.writeStartObject()
            payloadGenerator.writeStringField("name", name)
            payloadGenerator.writeStringField("type", "blob")
            // Jackson writes the bytes as a base64 string.
            payloadGenerator.writeBinaryField("value", data)
            payloadGenerator.writeEndObject()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun geoJsonBin(name: String, value: String) {
        try {
            logger.debug("Parsing GeoJSON value: \"{}\"", value)
            // The text is parsed and embedded as a JSON structure, not as a quoted string;
            // nextToken moves the parser onto the first token so copyCurrentStructure copies the
            // whole value.
            val parser = jsonFactory.createParser(value)
            parser.nextToken()
            payloadGenerator.writeStartObject()
            payloadGenerator.writeStringField("name", name)
            payloadGenerator.writeStringField("type", "geojson")
            payloadGenerator.writeFieldName("value")
            payloadGenerator.copyCurrentStructure(parser)
            payloadGenerator.writeEndObject()
        } catch (e: JsonParseException) {
            throw ContentHandlerException("error parsing GeoJSON value", e)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun listBin(name: String, size: Int, order: ListOrder) {
        try {
            // Wrapper object for the bin: size 1 becomes two entries in JsonObjectContext, the
            // "value" field name and the nested list.
            val ctx = JsonObjectContext(this, 1)
            startContext(ctx)
            ctx.writeStart(payloadGenerator)
            payloadGenerator.writeStringField("name", name)
            payloadGenerator.writeStringField("type", "list")
            when (order) {
                ListOrder.ORDERED ->
                    payloadGenerator.writeBooleanField("ordered", true)
                else -> {
                }
            }
            payloadGenerator.writeFieldName("value")
            // Counts the "value" field name, so the wrapper now expects a value; the nested list
            // fills that slot when its own context ends.
            ctx.valueWritten()
            // Pushes the array context above the wrapper, so the following element callbacks
            // target the array.
            listValueStart(size)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun mapBin(name: String, size: Int, order: MapOrder) {
        try {
            // Same wrapper as listBin; a map order other than KEY or KEY_VALUE adds no "order"
            // field.
            val ctx = JsonObjectContext(this, 1)
            startContext(ctx)
            ctx.writeStart(payloadGenerator)
            payloadGenerator.writeStringField("name", name)
            payloadGenerator.writeStringField("type", "map")
            when (order) {
                MapOrder.KEY ->
                    payloadGenerator.writeStringField("order", "key")
                MapOrder.KEY_VALUE ->
                    payloadGenerator.writeStringField("order", "key-value")
                else -> {
                }
            }
            payloadGenerator.writeFieldName("value")
            ctx.valueWritten()
            mapValueStart(size)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun listValueStart(size: Int) {
        try {
            // For example, size 3 expects three element values; size 0 is closed at once, which
            // writes [] and counts it as one value of the wrapper.
            val ctx = JsonArrayContext(this, size)
            startContext(ctx)
            ctx.writeStart(payloadGenerator)
            if (size == 0) {
                // Empty list detected.
                endContext()
            }
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun mapValueStart(size: Int) {
        try {
            // JsonObjectContext doubles the size, so a map of 2 entries expects 4 writes,
            // alternating key, value, key, value.
            val ctx = JsonObjectContext(this, size)
            startContext(ctx)
            ctx.writeStart(payloadGenerator)
            if (size == 0) {
                // Empty map detected.
                endContext()
            }
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun recordEnd() {
        try {
            // Kotlin assert checks only when JVM assertions are enabled; every list or map context
            // is expected to have ended before the record does.
            assert(context.isEmpty())
            payloadGenerator.writeEndArray()
            payloadGenerator.writeEndObject()
            flush()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun nilValue() {
        // Nil, boolean, float, binary, extension and GeoJSON values can't serve as JSON field
        // names, so each is rejected when the open object expects a key.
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
                // Integer map keys become field names; writeFieldId writes the number's text as
                // the name, so key 7 gives "7".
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
                // BigInteger keys use their decimal text as the field name.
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
            writeBinary(payloadGenerator, value)
            currentContext!!.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun extensionValue(type: Byte, value: ByteBuffer) {
        if (currentContext!!.fieldNameExpected()) {
            throw ContentHandlerException("field name expected, but received extension value")
        }

        try {
            // The extension type byte is not written; only the bytes appear, encoded like binary
            // values.
            writeBinary(payloadGenerator, value)
            currentContext!!.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun stringValue(value: String) {
        try {
            // The same string call serves as a map key or a value, depending on what the open
            // context expects next.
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
            // Embeds the parsed GeoJSON structure in place, as geoJsonBin does.
            parser.nextToken()
            payloadGenerator.copyCurrentStructure(parser)
            currentContext!!.valueWritten()
        } catch (e: JsonParseException) {
            throw ContentHandlerException("error parsing GeoJSON value", e)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    private fun startContext(ctx: AbstractJsonContext) {
        logger.debug("starting new context: {}", ctx)
        currentContext = ctx
        context.push(ctx)
    }

    /**
     * Contexts receive this handler as their root, and empty containers end here directly; after
     * the pop the parent gets valueWritten because the closed container is one value of it, so a
     * finished list fills the "value" slot of its bin wrapper.
     */
    override fun endContext() {
        val prevContext = context.pop()
        prevContext.writeEnd(payloadGenerator)
        logger.debug("context ended: {}", prevContext)
        // An empty stack means the outermost bin wrapper has closed; the next call is another bin
        // or recordEnd.
        if (context.isEmpty()) {
            currentContext = null
        } else {
            currentContext = context.peek()
            currentContext!!.valueWritten()
            logger.debug("current context: {}", currentContext)
        }
    }

    private fun writeMessageHeader(msgType: String) {
        payloadGenerator.writeStartObject()
        payloadGenerator.writeStringField("msg", msgType)
    }

    /**
     * Writes capacity() bytes: from the backing array at its offset when there is one, otherwise
     * copied out through a relative get that moves the position.
     */
    private fun writeBinary(generator: JsonGenerator, value: ByteBuffer) {
        if (value.hasArray()) {
            generator.writeBinary(value.array(), value.arrayOffset(), value.capacity())
        } else {
            val data = ByteArray(value.capacity())
            value[data]
            generator.writeBinary(data)
        }
    }

    /**
     * Key array layout is [namespace, set or null, digest as base64, user key or null], the same
     * on both outputs.
     */
    private fun writeKey(generator: JsonGenerator, key: Key) {
        generator.writeStartArray()
        generator.writeString(key.namespace)
        val setName = key.set
        if (setName != null) {
            generator.writeString(setName)
        } else {
            generator.writeNull()
        }
        generator.writeBinary(key.digest)
        writeValue(generator, key.userKey)
        generator.writeEndArray()
    }

    /**
     * Only integer, double, string and blob user keys are written; other types are logged and
     * written as null, as is an absent key.
     */
    private fun writeValue(generator: JsonGenerator, value: Value?) {
        if (value == null) {
            generator.writeNull()
            return
        }

        when (value.type) {
            ParticleType.INTEGER ->
                generator.writeNumber(value.asInteger)
            ParticleType.DOUBLE ->
                generator.writeNumber(value.asDouble)
            ParticleType.STRING ->
                generator.writeString(value.asString)
            ParticleType.BLOB ->
                generator.writeBinary(value.asBlob)
            else -> {
                logger.warn("Unsupported user key type: {}", value.type)
                generator.writeNull()
            }
        }
    }

    /**
     * Flushes both outputs so a message and its key are pushed out together; it is called only
     * after a complete message.
     */
    private fun flush() {
        payloadGenerator.flush()
        keyGenerator.flush()
    }

}
