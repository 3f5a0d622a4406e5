/*
 * Turns streamed record events into two JSON documents, a key object and a flat payload object,
 * which Jackson generators write into byte buffers. recordStart writes the whole key object and
 * opens the payload object with a metadata field. Each bin callback then adds one top-level field.
 * listBin and mapBin push contexts onto a stack, so that later value callbacks write array
 * elements or alternate object names and values. recordEnd closes the payload and flushes, while
 * recordDelete writes a complete key and payload in a single call. Only after one of those two
 * calls do the buffers hold the flushed output that getFormattedRecord and getFormattedKey read.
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
import mu.KotlinLogging
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigInteger
import java.nio.ByteBuffer
import java.util.Stack

/**
 * The two buffers default to fresh streams and are never reset here, so bytes from every record
 * written through one instance accumulate in them.
 */
class FlatJsonOutboundRecordGenerator(private val metadataKey: String,
                                      private val valueOut: ByteArrayOutputStream = ByteArrayOutputStream(),
                                      private val keyOut: ByteArrayOutputStream = ByteArrayOutputStream()) :
    StreamingOutboundRecordGenerator, JsonRootHandler {
    /**
     * Both generators come from the shared companion factory and buffer their output until flush()
     * pushes it into valueOut and keyOut.
     */
    private val payloadGenerator = jsonFactory.createGenerator(valueOut)
    private val keyGenerator = jsonFactory.createGenerator(keyOut)

    /**
     * Open list/map contexts of the current bin value; the top of the stack is the current context.
     */
    private val context = Stack<AbstractJsonContext>()
    /**
     * This field tracks the top of the stack and is null when no list or map is open. The value
     * callbacks dereference it with !!, so they may only arrive inside an open list or map bin.
     */
    private var currentContext: AbstractJsonContext? = null

    /**
     * Pairs the non-null-asserted key bytes with a snapshot of the payload buffer. Any generator
     * output not yet flushed is missing from that snapshot.
     */
    override fun getFormattedRecord(outboundMetadata: OutboundMetadata): OutboundRecord<OutboundMetadata> =
        InbuiltTextOutboundRecord(formattedKey!!, valueOut.toByteArray(), "application/json", outboundMetadata)

    /**
     * Returns a copy of every byte written to keyOut so far, including bytes from earlier records.
     */
    override fun getFormattedKey(): ByteArray? = keyOut.toByteArray()

    /**
     * Leaves the payload object open so that bin callbacks can append fields until recordEnd
     * closes it. The key object, by contrast, is finished here.
     */
    override fun recordStart(xdrRecordMetadata: XdrRecordMetadata) {
        try {
            payloadGenerator.writeStartObject()
            writeKey(keyGenerator, xdrRecordMetadata.key)
            writeMetadata(xdrRecordMetadata)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    private fun writeKey(generator: JsonGenerator, key: Key) {
        generator.writeStartObject()
        writeKeyData(generator, key)
        generator.writeEndObject()
    }

    /**
     * Writes the nested object named by metadataKey. For example, a DURABLE_DELETE yields msg
     * "delete" plus durable true, while any other non-WRITE operation yields only msg "delete".
     * The fields gen, lut and exp are written only when their values are non-null.
     */
    private fun writeMetadata(metadata: XdrRecordMetadata) {
        payloadGenerator.writeFieldName(metadataKey)
        payloadGenerator.writeStartObject()

        writeKeyData(payloadGenerator, metadata.key)

        if (metadata.operation == AerospikeOperation.WRITE) {
            payloadGenerator.writeStringField("msg", "write")
        } else {
            payloadGenerator.writeStringField("msg", "delete")
            if (metadata.operation == AerospikeOperation.DURABLE_DELETE) {
                payloadGenerator.writeBooleanField("durable", true)
            }
        }
        if (metadata.generation != null) {
            payloadGenerator.writeNumberField("gen", metadata.generation!!.toInt())
        }
        if (metadata.lastUpdateTimeMs != null) {
            payloadGenerator.writeNumberField("lut", metadata.lastUpdateTimeMs!!.toLong())
        }
        if (metadata.expiryTime != null) {
            payloadGenerator.writeNumberField("exp", metadata.expiryTime!!.toInt())
        }

        payloadGenerator.writeEndObject()
    }

    /**
     * Writes namespace, an optional set, and userKey typed by its Value subclass. A blob key and
     * the always-present digest are written as base64 text, which is Jackson's default binary
     * encoding.
     */
    private fun writeKeyData(generator: JsonGenerator, key: Key) {
        generator.writeStringField("namespace", key.namespace)
        if (key.set != null) {
            generator.writeStringField("set", key.set)
        }
        if (key.userKey != null) {
            if (key.userKey is Value.StringValue) {
                generator.writeStringField("userKey", key.userKey.asString)
            }
            else if (key.userKey is Value.LongValue) {
                generator.writeNumberField("userKey", key.userKey.asInteger)
            }
            else if (key.userKey is Value.DoubleValue) {
                generator.writeNumberField("userKey", key.userKey.asDouble)
            }
            else if (key.userKey is Value.BlobValue) {
                generator.writeBinaryField("userKey", key.userKey.asBlob)
            }
            else {
                throw Exception("invalid user key type: ${key.userKey.javaClass}")
            }
        }
        generator.writeBinaryField("digest", key.digest)
    }

    /**
     * Needs no recordStart or recordEnd: it writes the key object and a payload object holding
     * only the metadata field, then flushes both outputs.
     */
    override fun recordDelete(xdrRecordMetadata: XdrRecordMetadata) {
        try {
            writeKey(keyGenerator, xdrRecordMetadata.key)

            payloadGenerator.writeStartObject()
            writeMetadata(xdrRecordMetadata)
            payloadGenerator.writeEndObject()
            flush()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun booleanBin(name: String, value: Boolean) {
        try {
            payloadGenerator.writeBooleanField(name, value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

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
     * Copies the buffer's remaining bytes, which moves its position to its limit, and writes them
     * as a base64 field. The particle type does not affect the output.
     */
    override fun blobBin(name: String, type: ParticleType, value: ByteBuffer) {
        try {
            val data = ByteArray(value.remaining())
            value.get(data)
            payloadGenerator.writeBinaryField(name, data)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * Embeds the GeoJSON text as structured JSON rather than as a quoted string. nextToken
     * positions the parser on the first token, so copyCurrentStructure copies the whole value
     * under the field name. Malformed text becomes a ContentHandlerException.
     */
    override fun geoJsonBin(name: String, value: String) {
        try {
            log.debug("Parsing GeoJSON value: \"{}\"", value)
            val parser = jsonFactory.createParser(value)
            parser.nextToken()
            payloadGenerator.writeFieldName(name)
            payloadGenerator.copyCurrentStructure(parser) // this seems to have the side-effect of moving the parser forward
        } catch (e: JsonParseException) {
            throw ContentHandlerException("error parsing GeoJSON value", e)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * The list order does not change the output; the bin always becomes a JSON array whose
     * elements arrive through the value callbacks.
     */
    override fun listBin(name: String, size: Int, order: ListOrder) {
        try {
            payloadGenerator.writeFieldName(name)
            listValueStart(size)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * The map order is ignored as well; the bin becomes a JSON object whose keys and values arrive
     * as alternating value callbacks.
     */
    override fun mapBin(name: String, size: Int, order: MapOrder) {
        try {
            payloadGenerator.writeFieldName(name)
            mapValueStart(size)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * The context is pushed before its opening bracket is written, so nested values see it as
     * current. With size 0 no element callbacks follow, so the context is closed at once: an empty
     * list bin becomes [] and the enclosing context counts it as one value.
     */
    override fun listValueStart(size: Int) {
        try {
            val ctx = JsonArrayContext(this, size)
            startContext(ctx)
            ctx.writeStart(payloadGenerator)
            if (size == 0) {
                // must end the array/object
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
                // must end the array/object
                endContext()
            }
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * assert runs only when JVM assertions are enabled. Otherwise an unclosed list or map would
     * simply be followed by the payload's closing brace.
     */
    override fun recordEnd() {
        try {
            assert(context.isEmpty())
            payloadGenerator.writeEndObject()
            flush()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * Null cannot be a JSON object name, so a nil arriving where a map key is expected is
     * rejected.
     */
    override fun nilValue() {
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

    /**
     * When a map key is expected, writeFieldId writes the number as a field name. For example, the
     * map {1: "a"} becomes {"1":"a"}. In every case the context is then told that a value was
     * consumed.
     */
    override fun integerValue(value: Long) {
        try {
            if (currentContext!!.fieldNameExpected()) {
                payloadGenerator.writeFieldId(value)
            } else {
                payloadGenerator.writeNumber(value)
            }
            currentContext!!.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * A BigInteger key becomes its decimal string, so 2^64 is written as the name
     * "18446744073709551616".
     */
    override fun integerValue(value: BigInteger) {
        try {
            if (currentContext!!.fieldNameExpected()) {
                payloadGenerator.writeFieldName(value.toString())
            } else {
                payloadGenerator.writeNumber(value)
            }
            currentContext!!.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * Floats, booleans, binaries and extensions are accepted only in value positions, never as map
     * keys.
     */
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

    /**
     * The extension type byte is dropped, and only the payload bytes are written, as base64.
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
     * The same string becomes either a field name or a string value, depending on what the current
     * context expects next.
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

    /**
     * A key position rejects GeoJSON with an Error rather than with ContentHandlerException.
     * Otherwise the text is parsed and copied as a nested JSON value, as in geoJsonBin.
     */
    override fun geoJsonValue(value: String) {
        if (currentContext!!.fieldNameExpected()) {
            throw Error("field name expected, but received GeoJson value")
        }
        try {
            val parser = jsonFactory.createParser(value)
            parser.nextToken()
            payloadGenerator.copyCurrentStructure(parser) // this seems to have the side-effect of moving the parser forward
            currentContext!!.valueWritten()
        } catch (e: JsonParseException) {
            throw ContentHandlerException("error parsing GeoJSON value", e)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /*
     * Context management
     */
    /**
     * Pushes a new list/map context and makes it the current one.
     */
    private fun startContext(ctx: AbstractJsonContext) {
        log.debug("starting new context: {}", ctx)
        currentContext = ctx
        context.push(ctx)
    }

    /**
     * Pops the finished context and writes its closing bracket. If an enclosing list or map
     * remains, it becomes current and counts the nested container as one of its values; if none
     * remains, value callbacks have no context until the next list or map bin. This method is
     * public, so code outside this class can end a context too.
     */
    override fun endContext() {
        val prevContext = context.pop()
        prevContext.writeEnd(payloadGenerator)
        log.debug("context ended: {}", prevContext)
        if (context.isEmpty()) {
            currentContext = null
        } else {
            currentContext = context.peek()
            currentContext!!.valueWritten()
            log.debug("current context: {}", currentContext)
        }
    }

    private fun writeMessageHeader(msgType: String) {
        payloadGenerator.writeStartObject()
        payloadGenerator.writeStringField("msg", msgType)
    }

    /**
     * Consumes the buffer from its position to its limit through the indexed get, then writes the
     * bytes as a base64 value.
     */
    private fun writeBinary(generator: JsonGenerator, value: ByteBuffer) {
        val data = ByteArray(value.remaining())
        value[data]
        generator.writeBinary(data)
    }

    /**
     * Without this flush, bytes buffered inside the generators would not yet be in valueOut or
     * keyOut when the record is read.
     */
    private fun flush() {
        payloadGenerator.flush()
        keyGenerator.flush()
    }

    /**
     * Every instance shares this one logger and one JsonFactory, which creates both generators and
     * the GeoJSON parsers.
     */
    companion object {
        private val log = KotlinLogging.logger {}
        private val jsonFactory = JsonFactory()
    }
}
