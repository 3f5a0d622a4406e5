/*
 * Streams each database record as two JSON documents: a key object to the key output and a flat
 * payload object to the value output, driven by per-record callbacks. A record begins with
 * recordStart, which opens the payload object and writes the key plus a metadata object under the
 * configured field name. Each bin callback then adds one field, and recordEnd closes the payload
 * and flushes both outputs. Lists and maps nest through a stack of JSON contexts: listValueStart
 * and mapValueStart push one, element callbacks write a field name or a value depending on what
 * the top context expects, and endContext pops it. Deletes skip that sequence and emit key,
 * metadata-only payload and flush in a single call.
 */
package com.aerospike.connect.handler

import com.aerospike.connect.aerospike.AerospikeOperation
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
 * Keeps Jackson generator and context state between callbacks, so one instance serves one callback
 * sequence at a time, and calls must come in recordStart, bins, recordEnd order for the output to
 * be well-formed JSON.
 */
@ExperimentalUnsignedTypes
class FlatJsonHandler(keyOut: DataOutput, valueOut: DataOutput, private val metadataKey: String) : ContentHandler,
    JsonRootHandler {

    /**
     * Both generators stay open across records and buffer their output; bytes reach the underlying
     * DataOutput only through flush, at recordEnd or recordDelete.
     */
    private val payloadGenerator = jsonFactory.createGenerator(valueOut)
    private val keyGenerator = jsonFactory.createGenerator(keyOut)

    /**
     * Open list and map containers, innermost on top; it must be empty again before the payload
     * object is closed.
     */
    private val context = Stack<AbstractJsonContext>()

    /**
     * Mirrors the top of the context stack, or null when no container is open; the element
     * callbacks dereference it with !!, so they are only valid inside a list or map.
     */
    private var currentContext: AbstractJsonContext? = null

    /**
     * Leaves the payload object open so bin fields can follow; the key object is already complete
     * but is not flushed until recordEnd.
     */
    @Throws(ContentHandlerException::class)
    override fun recordStart(metadata: Metadata) {
        try {
            payloadGenerator.writeStartObject()
            writeKey(keyGenerator, metadata.key)
            writeMetadata(metadata)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * Wraps the key fields in their own root object; only the separate key output uses this.
     */
    @Throws(IOException::class)
    private fun writeKey(generator: JsonGenerator, key: Key) {
        generator.writeStartObject()
        writeKeyData(generator, key)
        generator.writeEndObject()
    }


    /**
     * Example: a durable delete with generation 3 yields namespace, set, userKey and digest, then
     * "msg":"delete", "durable":true, "gen":3, all inside one object under metadataKey; a null
     * generation, update time or expiry is left out rather than written as null.
     */
    private fun writeMetadata(metadata: Metadata) {
        payloadGenerator.writeFieldName(metadataKey)
        payloadGenerator.writeStartObject()

        writeKeyData(payloadGenerator, metadata.key)

        // Any operation other than WRITE is reported as a delete.
        if (metadata.operation === AerospikeOperation.WRITE) {
            payloadGenerator.writeStringField("msg", "write")
        } else {
            payloadGenerator.writeStringField("msg", "delete")

            if (metadata.operation === AerospikeOperation.DURABLE_DELETE) {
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
     * Writes into whatever object the generator has open: namespace, then set and user key only
     * when present, then the digest, with byte arrays encoded by Jackson's default Base64 variant.
     * A user key of any other value type throws a plain Exception, which is not an IOException and
     * so passes through the callers' catch blocks unchanged.
     */
    private fun writeKeyData(generator: JsonGenerator, key: Key) {
        generator.writeStringField("namespace", key.namespace)

        if (key.set != null) {
            generator.writeStringField("set", key.set)
        }
        if (key.userKey != null) {
            when (val userKey = key.userKey) {
                is Value.StringValue -> generator.writeStringField("userKey", key.userKey!!.asString)
                is Value.LongValue -> generator.writeNumberField("userKey", key.userKey!!.asInteger)
                is Value.DoubleValue -> generator.writeNumberField("userKey", key.userKey!!.asDouble)
                is Value.BlobValue -> generator.writeBinaryField(
                    "userKey",
                    key.userKey!!.asBlob
                )
                else -> throw Exception("invalid user key type: ${key.userKey!!.javaClass}")
            }
        }

        generator.writeBinaryField("digest", key.digest)
    }

    /**
     * Self-contained: it opens and closes its own root payload object and flushes, so it is used
     * in place of the recordStart and recordEnd pair.
     */
    @Throws(ContentHandlerException::class)
    override fun recordDelete(metadata: Metadata) {
        try {
            writeKey(keyGenerator, metadata.key)
            payloadGenerator.writeStartObject()
            writeMetadata(metadata)
            payloadGenerator.writeEndObject()

            flush();
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * Each scalar bin callback adds one field to the payload object and assumes recordStart has
     * opened it.
     */
    @Throws(ContentHandlerException::class)
    override fun booleanBin(name: String, value: Boolean) {
        try {
            payloadGenerator.writeBooleanField(name, value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun integerBin(name: String, value: Long) {
        try {
            payloadGenerator.writeNumberField(name, value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun doubleBin(name: String, value: Double) {
        try {
            payloadGenerator.writeNumberField(name, value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun stringBin(name: String, value: String) {
        try {
            payloadGenerator.writeStringField(name, value)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * The particle type is not recorded; the bytes from the buffer's position to its limit become
     * a Base64 string.
     */
    @Throws(ContentHandlerException::class)
    override fun blobBin(name: String, type: ParticleType, value: ByteBuffer) {
        try {
            val data = ByteArray(value.remaining())
            // The bulk get copies the remaining bytes and moves the buffer's position to its
            // limit, so the buffer is consumed.
            value[data]
            payloadGenerator.writeBinaryField(name, data)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * Embeds the GeoJSON as nested JSON rather than as a quoted string, by re-parsing the text and
     * copying its token structure into the payload.
     */
    @Throws(ContentHandlerException::class)
    override fun geoJsonBin(name: String, value: String) {
        try {
            log.debug("Parsing GeoJSON value: \"{}\"", value)
            val parser = jsonFactory.createParser(value)
            // copyCurrentStructure starts from the parser's current token, so the parser must
            // first be advanced onto the opening token.
            parser.nextToken()
            payloadGenerator.writeFieldName(name)
            payloadGenerator.copyCurrentStructure(parser)
        } catch (e: JsonParseException) {
            throw ContentHandlerException("error parsing GeoJSON value", e)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * The list order is not reflected in the output; only the field name is written here, and
     * listValueStart opens the array itself.
     */
    @Throws(ContentHandlerException::class)
    override fun listBin(name: String, size: Int, order: ListOrder) {
        try {
            payloadGenerator.writeFieldName(name)
            listValueStart(size)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun mapBin(name: String, size: Int, order: MapOrder) {
        try {
            payloadGenerator.writeFieldName(name)
            mapValueStart(size)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }


    /**
     * Pushes the context before writing the start token so that currentContext is set for the
     * element callbacks that follow. A non-empty array stays open until endContext is called; for
     * an empty one that call has already happened here, so another call would close the enclosing
     * container.
     */
    @Throws(ContentHandlerException::class)
    override fun listValueStart(size: Int) {
        try {
            val ctx = JsonArrayContext(this, size)
            startContext(ctx)
            ctx.writeStart(payloadGenerator)

            // An empty list gets no values, so its context is closed right away.
            if (size == 0) {
                endContext()
            }
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun mapValueStart(size: Int) {
        try {
            val ctx = JsonObjectContext(this, size)
            startContext(ctx)
            ctx.writeStart(payloadGenerator)

            // An empty map gets no entries, so its context is closed right away.
            if (size == 0) {
                endContext()
            }
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * Closes the object opened by recordStart, so every list and map must have been ended before
     * this.
     */
    @Throws(ContentHandlerException::class)
    override fun recordEnd() {
        try {
            // Checked only when the JVM runs with assertions enabled; otherwise an unbalanced
            // stack is not detected here.
            assert(context.isEmpty())

            payloadGenerator.writeEndObject()
            flush()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * JSON object keys must be strings, so in key position only the string and integer callbacks
     * are accepted; nil, boolean, float, binary, extension and GeoJSON values there are rejected.
     */
    @Throws(ContentHandlerException::class)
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

    @Throws(ContentHandlerException::class)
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
     * Example: a map key 42 becomes the field name "42" through writeFieldId, while 42 in value
     * position is written as the number 42. valueWritten is called for keys as well as values.
     */
    @Throws(ContentHandlerException::class)
    override fun integerValue(value: Long) {
        try {
            // Integer map keys are written as field names.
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
     * Same as the Long overload, for integers outside the Long range; a key is written as its
     * decimal string.
     */
    @Throws(ContentHandlerException::class)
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

    @Throws(ContentHandlerException::class)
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

    /**
     * Binary elements become Base64 strings through writeBinary, which consumes the buffer.
     */
    @Throws(ContentHandlerException::class)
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
     * The extension type byte is dropped; only the payload bytes are written, the same way
     * binaryValue writes them.
     */
    @Throws(ContentHandlerException::class)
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
     * A string becomes a map key when the context expects a field name, and a plain string value
     * otherwise.
     */
    @Throws(ContentHandlerException::class)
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
     * Copies the parsed GeoJSON structure as a single element, which then counts as one value of
     * the enclosing container.
     */
    @Throws(ContentHandlerException::class)
    override fun geoJsonValue(value: String) {
        if (currentContext!!.fieldNameExpected()) {
            throw Error("field name expected, but received GeoJson value")
        }
        try {
            val parser = jsonFactory.createParser(value)
            parser.nextToken()
            payloadGenerator.copyCurrentStructure(parser)
            currentContext!!.valueWritten()
        } catch (e: JsonParseException) {
            throw ContentHandlerException("error parsing GeoJSON value", e)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * Keeps currentContext and the stack top in step; endContext restores the parent.
     */
    private fun startContext(ctx: AbstractJsonContext) {
        log.debug("starting new context: {}", ctx)
        currentContext = ctx
        context.push(ctx)
    }

    /**
     * Example: for a map bin holding "a" mapped to [1,2], ending the array returns to the map
     * context and marks its value written; ending the map then leaves currentContext null at bin
     * level.
     */
    @Throws(IOException::class)
    override fun endContext() {
        // Stack.pop throws EmptyStackException when no container is open.
        val prevContext = context.pop()
        prevContext.writeEnd(payloadGenerator)
        log.debug("context ended: {}", prevContext)
        if (context.isEmpty()) {
            currentContext = null
        } else {
            // The closed container counts as one value of the enclosing one.
            currentContext = context.peek()
            currentContext!!.valueWritten()
            log.debug("current context: {}", currentContext)
        }
    }

    @Throws(IOException::class)
    private fun writeMessageHeader(msgType: String) {
        payloadGenerator.writeStartObject()
        payloadGenerator.writeStringField("msg", msgType)
    }

    /**
     * Copies the remaining bytes out of the buffer, advancing its position, and writes them with
     * Jackson's default Base64 variant.
     */
    @Throws(IOException::class)
    private fun writeBinary(generator: JsonGenerator, value: ByteBuffer) {
        val data = ByteArray(value.remaining())
        value[data]
        generator.writeBinary(data)
    }

    /**
     * Pushes buffered payload and key bytes to their outputs, once per finished record or delete.
     */
    @Throws(IOException::class)
    private fun flush() {
        payloadGenerator.flush()
        keyGenerator.flush()
    }

    /**
     * One JsonFactory is shared by all instances, both to create the generators and to parse
     * GeoJSON text.
     */
    companion object {
        private val log = KotlinLogging.logger {}
        private val jsonFactory = JsonFactory()
    }
}
