/*
 * Turns a stream of typed value callbacks into JSON. Record values go to one in-memory buffer and
 * key output to another, each through its own Jackson generator. A stack of AbstractJsonContext
 * objects tracks the open nesting: startContext pushes a context and makes it current, and each
 * value callback either writes a field name or a value depending on that context, then reports
 * valueWritten. endContext pops the context, writes its closing token and resumes the enclosing
 * one. Jackson generators buffer output, so flush has to run before the byte arrays are read.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.handler.AbstractJsonContext
import com.aerospike.connect.handler.ContentHandlerException
import com.aerospike.connect.handler.JsonRootHandler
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
 * By default each instance gets its own pair of byte buffers, and each generator writes through a
 * DataOutputStream into its buffer, so the key and value streams never mix.
 */
abstract class BaseJsonOutputGenerator(
    private val stringifyMapKeys: Boolean,
    private val valueOut: ByteArrayOutputStream = ByteArrayOutputStream(),
    private val keyOut: ByteArrayOutputStream = ByteArrayOutputStream(),
    protected val valueGenerator: JsonGenerator = jsonFactory.createGenerator(DataOutputStream(valueOut) as DataOutput),
    protected val keyGenerator: JsonGenerator = jsonFactory.createGenerator(DataOutputStream(keyOut) as DataOutput)
) : StreamingOutboundRecordGenerator, JsonRootHandler {

    companion object {
        @JvmStatic
        protected val log = LoggerFactory.getLogger(JsonOutboundRecordGenerator::class.java)

        @JvmStatic
        val jsonFactory = JsonFactory()
    }

    /**
     * While non-empty, the top of this stack is the same object as currentContext; empty means no
     * structure is open.
     */
    protected val context = Stack<AbstractJsonContext>()

    /**
     * Null outside any context; the value callbacks dereference it with !!, so a value arriving
     * before startContext throws NullPointerException.
     */
    protected var currentContext: AbstractJsonContext? = null

    @Throws(ContentHandlerException::class)
    override fun nilValue() {
        try {
            // The same callback serves both positions: when the context expects a field name the
            // value becomes the name (null here), otherwise it is written as a JSON value.
            if (currentContext!!.fieldNameExpected()) {
                currentContext!!.writeFieldName(valueGenerator, null)
            }
            else {
                valueGenerator.writeNull()
            }
            // Called after either branch so the context counts names and values alike when
            // tracking its position.
            currentContext!!.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun booleanValue(value: Boolean) {
        try {
            if (currentContext!!.fieldNameExpected()) {
                currentContext!!.writeFieldName(valueGenerator, value)
            }
            else {
                valueGenerator.writeBoolean(value)
            }
            currentContext!!.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun integerValue(value: Long) {
        try {
            if (currentContext!!.fieldNameExpected()) {
                currentContext!!.writeFieldName(valueGenerator, value)
            }
            else {
                valueGenerator.writeNumber(value)
            }
            currentContext!!.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun integerValue(value: BigInteger) {
        try {
            if (currentContext!!.fieldNameExpected()) {
                currentContext!!.writeFieldName(valueGenerator, value)
            }
            else {
                valueGenerator.writeNumber(value)
            }
            currentContext!!.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun floatValue(value: Double) {
        try {
            if (currentContext!!.fieldNameExpected()) {
                currentContext!!.writeFieldName(valueGenerator, value)
            }
            else {
                valueGenerator.writeNumber(value)
            }
            currentContext!!.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun binaryValue(value: ByteBuffer) {
        try {
            if (currentContext!!.fieldNameExpected()) {
                currentContext!!.writeFieldName(valueGenerator, value)
            }
            else {
                // Jackson's writeBinary emits the bytes as a base64 JSON string.
                writeBinary(valueGenerator, value)
            }
            currentContext!!.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun extensionValue(type: Byte, value: ByteBuffer) {
        try {
            // The type byte is not written; the payload is handled exactly as in binaryValue.
            if (currentContext!!.fieldNameExpected()) {
                currentContext!!.writeFieldName(valueGenerator, value)
            }
            else {
                writeBinary(valueGenerator, value)
            }
            currentContext!!.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun stringValue(value: String) {
        try {
            if (currentContext!!.fieldNameExpected()) {
                currentContext!!.writeFieldName(valueGenerator, value)
            }
            else {
                valueGenerator.writeString(value)
            }
            currentContext!!.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    @Throws(ContentHandlerException::class)
    override fun geoJsonValue(value: String) {
        try {
            if (currentContext!!.fieldNameExpected()) {
                currentContext!!.writeFieldName(valueGenerator, value)
            }
            else {
                // The GeoJSON text is parsed and copied token by token, so it appears as nested
                // JSON rather than as a quoted string; nextToken must position the parser on the
                // first token before copyCurrentStructure.
                val parser = jsonFactory.createParser(value)
                parser.nextToken()
                valueGenerator.copyCurrentStructure(parser)
            }
            currentContext!!.valueWritten()
        }
        catch (e: JsonParseException) {
            throw ContentHandlerException("error parsing GeoJSON value", e)
        }
        catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun getFormattedRecord(outboundMetadata: OutboundMetadata, ignoreErrors: Set<Any>):
            OutboundRecord<OutboundMetadata> {
        // getFormattedKey is overridable with a nullable result; a null key here becomes a
        // NullPointerException.
        val formattedKey = getFormattedKey()!!
        return InbuiltTextOutboundRecord(
        formattedKey,
        valueOut.toByteArray(),
        "application/json",
        outboundMetadata,
        ignoreErrors)
    }

    public override fun getFormattedKey(): ByteArray? {
        return keyOut.toByteArray()
    }

    @Throws(IOException::class)
    protected fun writeBinary(generator: JsonGenerator, value: ByteBuffer) {
        // Copies from position to limit and advances the buffer to its limit, consuming it; e.g.
        // position 2, limit 6 gives 4 bytes.
        val bytes = ByteArray(value.remaining())
        value[bytes]
        generator.writeBinary(bytes)
    }

    @Throws(IOException::class)
    protected fun flush() {
        valueGenerator.flush()
        keyGenerator.flush()
    }

    internal fun startContext(ctx: AbstractJsonContext) {
        log.trace("starting new context: {}", ctx)
        currentContext = ctx
        context.push(currentContext!!)
    }

    @Throws(IOException::class)
    override fun endContext() {
        // Each endContext must match an earlier startContext; popping an empty stack throws
        // EmptyStackException.
        val prevContext: AbstractJsonContext = context.pop()
        prevContext.writeEnd(valueGenerator)
        log.trace("context ended: {}", prevContext)
        if (context.isEmpty()) {
            currentContext = null
        }
        else {
            currentContext = context.peek()
            // The structure just closed counts as one value of its parent, so the parent is told a
            // value was written.
            currentContext!!.valueWritten()
            log.trace("current context: {}", currentContext)
        }
    }
}
