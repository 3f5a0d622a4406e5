/*
 * Turns typed value callbacks into JSON bytes. Each callback asks the current container context
 * whether it is at a key position, then writes the value either as a field name or as a JSON value
 * on valueGenerator, and reports it written. startContext and endContext keep a stack of open
 * containers whose top is currentContext. Values go to valueOut and keys to keyOut through
 * separate generators, and getFormattedRecord wraps both byte arrays.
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
import java.io.DataOutputStream
import java.io.IOException
import java.math.BigInteger
import java.nio.ByteBuffer
import java.util.Stack

/**
 * This class is used by other JSON formatters. It provides common utility code used by other JSON formatters.
 */
abstract class BaseJsonOutputGenerator(
    private val stringifyMapKeys: Boolean,
    private val valueOut: ByteArrayOutputStream = ByteArrayOutputStream(),
    private val keyOut: ByteArrayOutputStream = ByteArrayOutputStream(),
    protected val valueGenerator: JsonGenerator = jsonFactory.createGenerator(DataOutputStream(valueOut)),
    protected val keyGenerator: JsonGenerator = jsonFactory.createGenerator(DataOutputStream(keyOut)),
) : StreamingOutboundRecordGenerator, JsonRootHandler {
    protected val context = Stack<AbstractJsonContext>()

    /**
     * Null before the first startContext and after the outermost context ends; callbacks use !!,
     * so a value arriving with no open context throws NullPointerException.
     */
    protected var currentContext: AbstractJsonContext? = null

    /**
     * At a key position the value goes to the context to render as a field name, otherwise it is
     * written as a JSON value; every callback below follows this pattern and rewraps generator
     * IOExceptions as ContentHandlerException.
     */
    override fun nilValue() {
        try {
            if (currentContext!!.fieldNameExpected()) {
                currentContext!!.writeFieldName(valueGenerator, null)
            } else {
                valueGenerator.writeNull()
            }
            currentContext!!.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun booleanValue(value: Boolean) {
        try {
            if (currentContext!!.fieldNameExpected()) {
                currentContext!!.writeFieldName(valueGenerator, value)
            } else {
                valueGenerator.writeBoolean(value)
            }
            currentContext!!.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun integerValue(value: Long) {
        try {
            if (currentContext!!.fieldNameExpected()) {
                currentContext!!.writeFieldName(valueGenerator, value)
            } else {
                valueGenerator.writeNumber(value)
            }
            currentContext!!.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun integerValue(value: BigInteger) {
        try {
            if (currentContext!!.fieldNameExpected()) {
                currentContext!!.writeFieldName(valueGenerator, value)
            } else {
                valueGenerator.writeNumber(value)
            }
            currentContext!!.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun floatValue(value: Double) {
        try {
            if (currentContext!!.fieldNameExpected()) {
                currentContext!!.writeFieldName(valueGenerator, value)
            } else {
                valueGenerator.writeNumber(value)
            }
            currentContext!!.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun binaryValue(value: ByteBuffer) {
        try {
            if (currentContext!!.fieldNameExpected()) {
                currentContext!!.writeFieldName(valueGenerator, value)
            } else {
                writeBinary(valueGenerator, value)
            }
            currentContext!!.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * The type byte is unused; the payload is handled exactly as in binaryValue.
     */
    override fun extensionValue(type: Byte, value: ByteBuffer) {
        try {
            if (currentContext!!.fieldNameExpected()) {
                currentContext!!.writeFieldName(valueGenerator, value)
            } else {
                writeBinary(valueGenerator, value)
            }
            currentContext!!.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    override fun stringValue(value: String) {
        try {
            if (currentContext!!.fieldNameExpected()) {
                currentContext!!.writeFieldName(valueGenerator, value)
            } else {
                valueGenerator.writeString(value)
            }
            currentContext!!.valueWritten()
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * The text is parsed and its structure copied, so GeoJSON appears as nested JSON rather than a
     * quoted string; nextToken places the parser on the first token for copyCurrentStructure.
     */
    override fun geoJsonValue(value: String) {
        try {
            if (currentContext!!.fieldNameExpected()) {
                currentContext!!.writeFieldName(valueGenerator, value)
            } else {
                val parser = jsonFactory.createParser(value)
                parser.nextToken()
                // write field value
                valueGenerator.copyCurrentStructure(parser)
            }
            currentContext!!.valueWritten()
        } catch (e: JsonParseException) {
            throw ContentHandlerException("error parsing GeoJSON value", e)
        } catch (e: IOException) {
            throw ContentHandlerException(e)
        }
    }

    /**
     * Reads the buffers as they stand, so generator output not yet flushed is missing. A subclass
     * whose getFormattedKey returns null makes this throw NullPointerException.
     */
    override fun getFormattedRecord(
        outboundMetadata: OutboundMetadata,
        ignoreErrors: Set<Any>,
    ): OutboundRecord<OutboundMetadata> {
        val keyValue = getFormattedKey()
        val key = keyValue!!
        val record = valueOut.toByteArray()
        return InbuiltTextOutboundRecord(
            key, record, "application/json", outboundMetadata, ignoreErrors,
        )
    }

    override fun getFormattedKey(): ByteArray? {
        return keyOut.toByteArray()
    }

    /**
     * Copies the bytes from position to limit and moves position to limit; for position 2 and
     * limit 6, four bytes are copied. Jackson writes them as base64 text.
     */
    protected fun writeBinary(
        generator: JsonGenerator,
        value: ByteBuffer,
    ) {
        val data = ByteArray(value.remaining())
        value[data]
        generator.writeBinary(data)
    }

    /**
     * Jackson generators buffer output, so this must run before valueOut or keyOut bytes are read.
     */
    protected fun flush() {
        valueGenerator.flush()
        keyGenerator.flush()
    }

    internal fun startContext(ctx: AbstractJsonContext) {
        log.trace("starting new context: {}", ctx)
        currentContext = ctx
        context.push(ctx)
    }

    /**
     * Pops the innermost context, which writes its own end token, then restores the parent and
     * counts the finished container as one of its values. With a map open inside an array, ending
     * the map marks one array element written. An empty stack throws EmptyStackException.
     */
    override fun endContext() {
        val prevContext = context.pop()
        prevContext.writeEnd(valueGenerator)
        log.trace("context ended: {}", prevContext)
        if (context.isEmpty()) {
            currentContext = null
        } else {
            currentContext = context.peek()
            currentContext!!.valueWritten()
            log.trace("current context: {}", currentContext)
        }
    }

    companion object {
        @JvmStatic
        protected val log = LoggerFactory.getLogger(JsonOutboundRecordGenerator::class.java)

        /**
         * Shared by all instances for the default generators and GeoJSON parsers.
         */
        @JvmStatic
        val jsonFactory = JsonFactory()
    }
}
