/*
 * Turns a stream of typed value callbacks into JSON bytes held in memory, then wraps those bytes
 * as an outbound record. Each value callback asks the current context whether a field name is
 * expected. If so, the value is written as a map key; otherwise it is written as a JSON value, and
 * then the context is told a value was written. Contexts live on a stack: startContext pushes one
 * and makes it current, and endContext pops it, writes its closing token and credits the enclosing
 * context with one value. Values and keys go through separate generators into separate byte
 * buffers, which getFormattedRecord and getFormattedKey read.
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
import com.fasterxml.jackson.core.JsonParser
import java.io.ByteArrayOutputStream
import java.io.DataOutput
import java.io.DataOutputStream
import java.io.IOException
import java.math.BigInteger
import java.nio.ByteBuffer
import java.util.Stack
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Generates JSON output using the Jackson library.
 * Assumes that the [JsonParser]
 * implementation will call the [JsonRootHandler] methods in the order
 * that the JSON text is parsed.
 */
abstract class BaseJsonOutputGenerator(
    private val stringifyMapKeys: Boolean,
    private val valueOut: ByteArrayOutputStream = ByteArrayOutputStream(),
    private val keyOut: ByteArrayOutputStream = ByteArrayOutputStream(),
    protected val valueGenerator: JsonGenerator = jsonFactory.createGenerator(DataOutputStream(valueOut) as DataOutput?),
    protected val keyGenerator: JsonGenerator = jsonFactory.createGenerator(DataOutputStream(keyOut) as DataOutput?)
) : StreamingOutboundRecordGenerator, JsonRootHandler {
    /**
     * Like every value callback here, this needs startContext to have run first, since the !! on
     * currentContext throws when no context is open. A Jackson IOException is rethrown as
     * ContentHandlerException.
     */
    override fun nilValue() {
        try {
            if (currentContext!!.fieldNameExpected()) {
                currentContext!!.writeFieldName(valueGenerator, null)
            } else {
                valueGenerator.writeNull()
            }
            currentContext!!.valueWritten()
        } catch (ioe: IOException) {
            throw ContentHandlerException(ioe)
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
        } catch (ioe: IOException) {
            throw ContentHandlerException(ioe)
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
        } catch (ioe: IOException) {
            throw ContentHandlerException(ioe)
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
        } catch (ioe: IOException) {
            throw ContentHandlerException(ioe)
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
        } catch (ioe: IOException) {
            throw ContentHandlerException(ioe)
        }
    }

    /**
     * The bytes go out through writeBinary, which Jackson encodes as Base64 text unless told
     * otherwise.
     */
    override fun binaryValue(value: ByteBuffer) {
        try {
            if (currentContext!!.fieldNameExpected()) {
                currentContext!!.writeFieldName(valueGenerator, value)
            } else {
                writeBinary(valueGenerator, value)
            }
            currentContext!!.valueWritten()
        } catch (ioe: IOException) {
            throw ContentHandlerException(ioe)
        }
    }

    /**
     * Only the payload bytes are written, and the extension type byte is dropped from the output.
     */
    override fun extensionValue(type: Byte, value: ByteBuffer) {
        try {
            if (currentContext!!.fieldNameExpected()) {
                currentContext!!.writeFieldName(valueGenerator, value)
            } else {
                writeBinary(valueGenerator, value)
            }
            currentContext!!.valueWritten()
        } catch (ioe: IOException) {
            throw ContentHandlerException(ioe)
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
        } catch (ioe: IOException) {
            throw ContentHandlerException(ioe)
        }
    }

    /**
     * The GeoJSON text is re-parsed and copied token by token, so it is embedded as nested JSON
     * rather than as a quoted string. JsonParseException is caught before IOException because it
     * is a subclass, and it gets its own message.
     */
    override fun geoJsonValue(value: String) {
        try {
            if (currentContext!!.fieldNameExpected()) {
                currentContext!!.writeFieldName(valueGenerator, value)
            } else {
                val parser = jsonFactory.createParser(value)
                parser.nextToken() // move to the first token
                valueGenerator.copyCurrentStructure(parser)
            }
            currentContext!!.valueWritten()
        } catch (jpe: JsonParseException) {
            throw ContentHandlerException("error parsing GeoJSON value", jpe)
        } catch (ioe: IOException) {
            throw ContentHandlerException(ioe)
        }
    }

    /**
     * The value bytes are whatever valueOut holds at this moment, so data still buffered inside a
     * generator appears only after flush has run.
     */
    override fun getFormattedRecord(
        outboundMetadata: OutboundMetadata,
        ignoreErrors: Set<Any>
    ): OutboundRecord<OutboundMetadata> {
        return InbuiltTextOutboundRecord(
            formattedKey!!,
            valueOut.toByteArray(),
            "application/json",
            outboundMetadata,
            ignoreErrors
        )
    }

    /**
     * ByteArrayOutputStream.toByteArray returns a new copy of everything written to the key buffer
     * so far, and it is empty if nothing was written.
     */
    override fun getFormattedKey(): ByteArray? {
        return keyOut.toByteArray()
    }

    /**
     * This consumes the buffer's remaining bytes and advances its position. For example, with
     * position 2 and limit 5, three bytes are copied and the position ends at 5.
     */
    protected fun writeBinary(generator: JsonGenerator, value: ByteBuffer) {
        val data = ByteArray(value.remaining())
        value.get(data)
        generator.writeBinary(data)
    }

    /**
     * This pushes any bytes the generators hold internally into valueOut and keyOut, where the
     * getters read them.
     */
    protected fun flush() {
        valueGenerator.flush()
        keyGenerator.flush()
    }

    /**
     * This holds the open nesting levels, innermost on top; pushes and pops must pair up with
     * startContext and endContext.
     */
    protected val context = Stack<AbstractJsonContext>()

    /**
     * This mirrors the top of the stack and is null when no context is open.
     */
    protected var currentContext: AbstractJsonContext? = null

    internal fun startContext(ctx: AbstractJsonContext) {
        log.trace("starting new context: {}", ctx)
        currentContext = ctx
        context.push(ctx)
    }

    /**
     * When a map nested in a list ends, the map's closing token is written, the list becomes
     * current again, and valueWritten counts the finished map as one list element. Calling this
     * with no open context makes pop throw EmptyStackException.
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
        /**
         * A single logger shared by all instances, used for context trace messages.
         */
        @JvmStatic
        protected val log: Logger = LoggerFactory.getLogger(JsonOutboundRecordGenerator::class.java)

        /**
         * A single factory shared by all instances; it backs the default generators and the
         * GeoJSON parser.
         */
        @JvmStatic
        val jsonFactory: JsonFactory = JsonFactory()
    }
}
