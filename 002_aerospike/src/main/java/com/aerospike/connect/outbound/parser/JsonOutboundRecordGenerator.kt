/*
 * Serialises one Aerospike record change, delivered as a stream of callbacks, into two JSON
 * documents: a message payload in valueOut and a key array in keyOut. recordStart or recordDelete
 * writes the header fields msg, key, gen, exp and lut. For writes, each scalar or GeoJSON bin
 * callback appends one object to the "bins" array, and recordEnd closes the array and the message.
 * List and map bins push JSON contexts onto a stack, and the value callbacks write into the
 * context on top: as a field name where a map key is expected, and as a value otherwise.
 * getFormattedRecord then packages both buffers as an application/json record.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.ListOrder
import com.aerospike.connect.data.MapOrder
import com.aerospike.connect.data.Value
import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.handler.AbstractJsonContext
import com.aerospike.connect.handler.ContentHandlerException
import com.aerospike.connect.handler.JsonArrayContext
import com.aerospike.connect.handler.JsonObjectContext
import com.aerospike.connect.handler.JsonRootHandler
import com.aerospike.connect.outbound.AerospikeOperation
import com.aerospike.connect.outbound.ParticleType
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.format.OutboundRecord
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParseException
import org.slf4j.LoggerFactory
import java.io.ByteArrayOutputStream
import java.io.DataOutput
import java.io.DataOutputStream
import java.io.IOException
import java.math.BigInteger
import java.nio.ByteBuffer
import java.util.Stack

/**
 * Both buffers default to fresh streams; whatever streams are passed in receive the payload bytes
 * and the key bytes respectively.
 */
class JsonOutboundRecordGenerator(
    private val valueOut: ByteArrayOutputStream = ByteArrayOutputStream(),
    private val keyOut: ByteArrayOutputStream = ByteArrayOutputStream(),
) : StreamingOutboundRecordGenerator, JsonRootHandler {
    /**
     * Each generator writes to its own buffer through a DataOutputStream. The payload generator
     * gets the message and its bins; the key generator gets only the key array.
     */
    private val payloadGenerator: JsonGenerator = jsonFactory.createGenerator(DataOutputStream(valueOut) as DataOutput)
    private val keyGenerator: JsonGenerator = jsonFactory.createGenerator(DataOutputStream(keyOut) as DataOutput)
    /**
     * Stack of open list, map and bin-wrapper contexts. Only endContext pops it, and recordEnd
     * asserts that it is empty, a check that runs only when JVM assertions are enabled.
     */
    private val context = Stack<AbstractJsonContext>()
    /**
     * Mirrors the top of the stack and is null when no nested value is open. The value callbacks
     * dereference it with !!, so calling them outside a list or map bin throws
     * NullPointerException, which the IOException handlers do not catch.
     */
    private var currentContext: AbstractJsonContext? = null

    /**
     * Order matters here. The metadata opens the message object and writes its header fields, then
     * "bins" opens the array that the bin callbacks fill and recordEnd closes. The key array is
     * not flushed until recordEnd.
     */
    override fun recordStart(xdrRecordMetadata: XdrRecordMetadata) {
        writeMetadata(xdrRecordMetadata)

        payloadGenerator.writeArrayFieldStart("bins")

        writeKey(keyGenerator, xdrRecordMetadata.key)
    }

    /**
     * Opens the top-level message object, so a delete message begins {"msg":"delete".
     */
    private fun writeMessageHeader(msgType: String) {
        payloadGenerator.writeStartObject()
        payloadGenerator.writeStringField("msg", msgType)
    }

    /**
     * Copies the buffer's remaining bytes. The bulk get advances the buffer's position to its
     * limit, so the buffer reads as empty afterwards. Jackson emits the bytes as a base64 string.
     */
    private fun writeBinary(generator: JsonGenerator, value: ByteBuffer) {
        val data = ByteArray(value.remaining())
        value[data]
        generator.writeBinary(data)
    }

    /**
     * Writes the key as a four-element array of namespace, set or null, digest and user key. For
     * example, a key in namespace test with no set and user key 42 becomes
     * ["test",null,digest,42], with the digest base64-encoded.
     */
    private fun writeKey(generator: JsonGenerator, key: Key) {
        generator.writeStartArray()
        generator.writeString(key.namespace)
        if (key.set != null) {
            generator.writeString(key.set)
        } else {
            generator.writeNull()
        }
        generator.writeBinary(key.digest)
        writeValue(generator, key.userKey)
        generator.writeEndArray()
    }

    /**
     * A null user key and any particle type other than integer, double, string or blob both come
     * out as JSON null; only the unsupported type also logs a warning.
     */
    private fun writeValue(generator: JsonGenerator, value: Value?) {
        if (value == null) {
            generator.writeNull()
            return
        }
        when (value.type) {
            ParticleType.INTEGER -> generator.writeNumber(value.asInteger)
            ParticleType.DOUBLE -> generator.writeNumber(value.asDouble)
            ParticleType.STRING -> generator.writeString(value.asString)
            ParticleType.BLOB -> generator.writeBinary(value.asBlob)
            else -> {
                logger.warn("Unsupported user key type: {}", value.type)
                generator.writeNull()
            }
        }
    }

    /**
     * Deletes carry no bins. The message object is closed right after the header with no "bins"
     * array, and both generators are flushed here instead of in recordEnd.
     */
    override fun recordDelete(xdrRecordMetadata: XdrRecordMetadata) {
        try {
            writeMetadata(xdrRecordMetadata)
            payloadGenerator.writeEndObject()
            writeKey(keyGenerator, xdrRecordMetadata.key)
            flush()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    private fun flush() {
        payloadGenerator.flush()
        keyGenerator.flush()
    }

    /**
     * DURABLE_DELETE shares the delete header and adds "durable":true. Generation, expiry and
     * last-update time are each omitted when null; gen and exp are written as Int and lut as Long.
     */
    private fun writeMetadata(metadata: XdrRecordMetadata) {
        try {
            when (metadata.operation) {
                AerospikeOperation.WRITE -> writeMessageHeader("write")
                AerospikeOperation.DELETE, AerospikeOperation.DURABLE_DELETE -> {
                    writeMessageHeader("delete")
                    if (metadata.operation == AerospikeOperation.DURABLE_DELETE)
                        payloadGenerator.writeBooleanField("durable", true)
                }
                else -> { /* do nothing */ }
            }
            payloadGenerator.writeFieldName("key")
            writeKey(payloadGenerator, metadata.key)
            if (metadata.generation != null)
                payloadGenerator.writeNumberField("gen", metadata.generation.toInt())
            if (metadata.expiryTime != null)
                payloadGenerator.writeNumberField("exp", metadata.expiryTime.toInt())
            if (metadata.lastUpdateTimeMs != null)
                payloadGenerator.writeNumberField("lut", metadata.lastUpdateTimeMs.toLong())
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * Scalar bins need no context. Each appends one self-contained object to the "bins" array.
     */
    override fun booleanBin(name: String, value: Boolean) {
        try {
            payloadGenerator.writeStartObject()
            payloadGenerator.writeStringField("name", name)
            payloadGenerator.writeStringField("type", "bool")
            payloadGenerator.writeBooleanField("value", value)
            payloadGenerator.writeEndObject()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * For example, a bin named count holding 5 is written as
     * {"name":"count","type":"int","value":5}.
     */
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

    /**
     * Doubles are labelled "float" in the type field.
     */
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

    /**
     * The particle type argument is not written. Every such bin is labelled "blob", and its bytes
     * are base64-encoded. Reading the buffer consumes it.
     */
    override fun blobBin(name: String, type: ParticleType, value: ByteBuffer) {
        try {
            val data = ByteArray(value.remaining())
            value[data]
            payloadGenerator.writeStartObject()
            payloadGenerator.writeStringField("name", name)
            payloadGenerator.writeStringField("type", "blob")
            payloadGenerator.writeBinaryField("value", data)
            payloadGenerator.writeEndObject()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * The GeoJSON text is parsed and copied in as a nested JSON structure, not as a string.
     * nextToken positions the parser on the first token, which copyCurrentStructure starts from.
     * The JsonParseException catch must come before the IOException catch because it is a subclass
     * of IOException.
     */
    override fun geoJsonBin(name: String, value: String) {
        try {
            logger.debug("Parsing GeoJSON value: \"{}\"", value)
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

    /**
     * The bin object itself is pushed as a one-entry object context beneath the list context. That
     * way, the same endContext path that closes the list also writes the closing brace of the bin
     * object.
     */
    override fun listBin(name: String, size: Int, order: ListOrder) {
        try {
            val ctx: JsonObjectContext =
                JsonObjectContext(this, 1)

            startContext(ctx)

            ctx.writeStart(payloadGenerator)

            payloadGenerator.writeStringField("name", name)
            payloadGenerator.writeStringField("type", "list")
            when (order) {
                // Only ordered lists get "ordered":true; unordered lists omit the field.
                ListOrder.ORDERED -> payloadGenerator.writeBooleanField("ordered", true)
                ListOrder.UNORDERED -> { /* do nothing */ }
            }
            payloadGenerator.writeFieldName("value")

            // Records the hand-written "value" field name in the wrapper context, so that its
            // state matches the generator's before the list context is pushed on top.
            ctx.valueWritten()

            listValueStart(size)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun mapBin(name: String, size: Int, order: MapOrder) {
        try {
            val ctx: JsonObjectContext =
                JsonObjectContext(this, 1)

            startContext(ctx)

            ctx.writeStart(payloadGenerator)

            payloadGenerator.writeStringField("name", name)
            payloadGenerator.writeStringField("type", "map")
            // For example, a key-value ordered map gets "order":"key-value"; unordered maps omit
            // the field.
            when (order) {
                MapOrder.KEY -> payloadGenerator.writeStringField("order", "key")
                MapOrder.KEY_VALUE -> payloadGenerator.writeStringField("order", "key-value")
                MapOrder.UNORDERED -> { /* do nothing */ }
            }
            payloadGenerator.writeFieldName("value")

            ctx.valueWritten()

            mapValueStart(size)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * An empty list receives no element callbacks that could close it, so its context is ended at
     * once. endContext then writes the closing bracket and calls valueWritten on the enclosing
     * context, giving "value":[] for an empty list bin.
     */
    override fun listValueStart(size: Int) {
        try {
            val ctx: JsonArrayContext = JsonArrayContext(this, size)
            startContext(ctx)
            ctx.writeStart(payloadGenerator)
            if (size == 0) {
                endContext()
            }
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * Map keys arrive through the value callbacks while the context expects a field name. A map of
     * size 0 is ended immediately, so an empty map bin yields "value":{}.
     */
    override fun mapValueStart(size: Int) {
        try {
            val ctx: JsonObjectContext =
                JsonObjectContext(this, size)
            startContext(ctx)
            ctx.writeStart(payloadGenerator)
            if (size == 0) {
                endContext()
            }
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * Closes the "bins" array and the message object opened by recordStart, then flushes both
     * generators. Every nested context must already have been ended.
     */
    override fun recordEnd() {
        try {
            assert(context.isEmpty())
            payloadGenerator.writeEndArray()
            payloadGenerator.writeEndObject()
            flush()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * Only string and integer values can serve as map keys. This callback and the other non-key
     * value callbacks reject a field-name position with ContentHandlerException before writing
     * anything.
     */
    override fun nilValue() {
        val currentContext: AbstractJsonContext = currentContext!!
        if (currentContext.fieldNameExpected()) {
            throw ContentHandlerException("field name expected, but received nil value")
        }
        try {
            payloadGenerator.writeNull()
            currentContext.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun booleanValue(value: Boolean) {
        val currentContext: AbstractJsonContext = currentContext!!
        if (currentContext.fieldNameExpected()) {
            throw ContentHandlerException("field name expected, but received boolean value")
        }
        try {
            payloadGenerator.writeBoolean(value)
            currentContext.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * In a field-name position, the integer becomes a JSON field name through writeFieldId, so map
     * key 7 is written as "7"; otherwise it is written as a JSON number. In both cases
     * valueWritten advances the context.
     */
    override fun integerValue(value: Long) {
        try {
            val currentContext: AbstractJsonContext? = currentContext!!
            if (currentContext!!.fieldNameExpected()) {
                payloadGenerator.writeFieldId(value)
            } else {
                payloadGenerator.writeNumber(value)
            }
            currentContext.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * BigInteger keys become field names through toString. For example, 2^64 is written as
     * "18446744073709551616".
     */
    override fun integerValue(value: BigInteger) {
        try {
            val currentContext: AbstractJsonContext? = currentContext!!
            if (currentContext!!.fieldNameExpected()) {
                payloadGenerator.writeFieldName(value.toString())
            } else {
                payloadGenerator.writeNumber(value)
            }
            currentContext.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun floatValue(value: Double) {
        val currentContext: AbstractJsonContext = currentContext!!
        if (currentContext.fieldNameExpected()) {
            throw ContentHandlerException("field name expected, but received float value")
        }
        try {
            payloadGenerator.writeNumber(value)
            currentContext.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * The bytes are written as a base64 string with no type marker, so the output does not
     * distinguish a binary value from a string.
     */
    override fun binaryValue(value: ByteBuffer) {
        val currentContext: AbstractJsonContext = currentContext!!
        if (currentContext.fieldNameExpected()) {
            throw ContentHandlerException("field name expected, but received binary value")
        }
        try {
            writeBinary(payloadGenerator, value)
            currentContext.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * The extension type byte is dropped; only the payload bytes are written, base64-encoded as in
     * binaryValue.
     */
    override fun extensionValue(type: Byte, value: ByteBuffer) {
        val currentContext: AbstractJsonContext = currentContext!!
        if (currentContext.fieldNameExpected()) {
            throw ContentHandlerException("field name expected, but received extension value")
        }
        try {
            writeBinary(payloadGenerator, value)
            currentContext.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * A string becomes a map key when the context expects a field name, and a plain string value
     * otherwise.
     */
    override fun stringValue(value: String) {
        try {
            val currentContext: AbstractJsonContext? = currentContext
            if (currentContext!!.fieldNameExpected()) {
                payloadGenerator.writeFieldName(value)
            } else {
                payloadGenerator.writeString(value)
            }
            currentContext.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * Unlike the other value callbacks, this one raises Error rather than ContentHandlerException
     * for a field-name position. The GeoJSON text is embedded as parsed JSON, as in geoJsonBin.
     */
    override fun geoJsonValue(value: String) {
        val currentContext: AbstractJsonContext = currentContext!!
        if (currentContext.fieldNameExpected()) {
            throw Error("field name expected, but received GeoJson value")
        }
        try {
            val parser = jsonFactory.createParser(value)
            parser.nextToken()
            payloadGenerator.copyCurrentStructure(parser)
            currentContext.valueWritten()
        } catch (e: JsonParseException) {
            throw ContentHandlerException("error parsing GeoJSON value", e)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * Pushes a context and makes it current. Callers write its opening token afterwards through
     * writeStart.
     */
    private fun startContext(ctx: AbstractJsonContext) {
        logger.debug("starting new context: {}", ctx)
        currentContext = ctx
        context.push(ctx)
    }

    /**
     * Pops the innermost context and writes its closing token. The enclosing context, if any,
     * becomes current and counts the finished list or map as one written value. Calling this with
     * an empty stack throws EmptyStackException.
     */
    override fun endContext() {
        val prevContext: AbstractJsonContext = context.pop()
        prevContext.writeEnd(payloadGenerator)
        logger.debug("context ended: {}", prevContext)
        if (context.isEmpty()) {
            currentContext = null
        } else {
            currentContext = context.peek()
            currentContext!!.valueWritten()
            logger.debug("current context: {}", currentContext)
        }
    }

    /**
     * formattedKey is the property form of getFormattedKey, so the key buffer is copied here. Both
     * byte arrays are snapshots taken at call time, so this call belongs after recordEnd or
     * recordDelete, which flush the generators' buffered output.
     */
    override fun getFormattedRecord(outboundMetadata: OutboundMetadata): OutboundRecord<OutboundMetadata> {
        return InbuiltTextOutboundRecord(formattedKey!!, valueOut.toByteArray(), "application/json", outboundMetadata)
    }

    override fun getFormattedKey(): ByteArray? {
        return keyOut.toByteArray()
    }

    /**
     * One logger and one JsonFactory are shared by all instances. The factory creates both output
     * generators and every GeoJSON parser.
     */
    companion object {
        private val logger = LoggerFactory.getLogger(JsonOutboundRecordGenerator::class.java)

        private val jsonFactory = JsonFactory()
    }
}
