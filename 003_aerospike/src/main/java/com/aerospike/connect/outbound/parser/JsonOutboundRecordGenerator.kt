/*
 * Turns a stream of record callbacks into two JSON documents written through Jackson generators
 * into byte buffers: a value document describing the record and a key document holding the record
 * key as an array. For a write, recordStart opens the top-level object and a "bins" array, each
 * bin callback appends one object with name, type and value, and recordEnd closes both and
 * flushes. A delete is finished within the single recordDelete call. List and map bins push
 * contexts with startContext, so nested values from later callbacks land inside the open wrapper,
 * and every context must be ended before recordEnd.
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

/**
 * Each generator writes through a DataOutputStream over its buffer, and stringifyMapKeys is handed
 * both to the base class and to every object context built here.
 */
internal class JsonOutboundRecordGenerator(
  private val stringifyMapKeys: Boolean,
  valueOut: ByteArrayOutputStream = ByteArrayOutputStream(),
  keyOut: ByteArrayOutputStream = ByteArrayOutputStream(),
  valueGenerator: JsonGenerator = jsonFactory.createGenerator(DataOutputStream(valueOut) as DataOutput),
  keyGenerator: JsonGenerator = jsonFactory.createGenerator(DataOutputStream(keyOut) as DataOutput),
) : BaseJsonOutputGenerator(stringifyMapKeys, valueOut, keyOut, valueGenerator, keyGenerator) {
  /**
   * Leaves the top-level object and the "bins" array open; only recordEnd closes them, so bin
   * callbacks must come between the two calls.
   */
  override fun recordStart(xdrRecordMetadata: XdrRecordMetadata) {
    writeMetadata(xdrRecordMetadata)
    valueGenerator.writeArrayFieldStart("bins")
    writeKey(keyGenerator, xdrRecordMetadata.key)
  }

  override fun recordDelete(xdrRecordMetadata: XdrRecordMetadata) {
    try {
      writeMetadata(xdrRecordMetadata)
      // A delete carries no bins, so the object opened by writeMetadata is closed here and the
      // record is flushed in this one call.
      valueGenerator.writeEndObject()
      writeKey(keyGenerator, xdrRecordMetadata.key)
      flush()
    } catch (e: IOException) {
      throw ContentHandlerException(e)
    }
  }

  override fun booleanBin(name: String, value: Boolean) {
    try {
      valueGenerator.writeStartObject()
      valueGenerator.writeStringField("name", name)
      valueGenerator.writeStringField("type", "bool")
      valueGenerator.writeBooleanField("value", value)
      valueGenerator.writeEndObject()
    } catch (e: IOException) {
      throw ContentHandlerException(e)
    }
  }

  override fun integerBin(name: String, value: Long) {
    try {
      valueGenerator.writeStartObject()
      valueGenerator.writeStringField("name", name)
      valueGenerator.writeStringField("type", "int")
      valueGenerator.writeNumberField("value", value)
      valueGenerator.writeEndObject()
    } catch (e: IOException) {
      throw ContentHandlerException(e)
    }
  }

  override fun doubleBin(name: String, value: Double) {
    try {
      valueGenerator.writeStartObject()
      valueGenerator.writeStringField("name", name)
      valueGenerator.writeStringField("type", "float")
      valueGenerator.writeNumberField("value", value)
      valueGenerator.writeEndObject()
    } catch (e: IOException) {
      throw ContentHandlerException(e)
    }
  }

  override fun stringBin(name: String, value: String) {
    try {
      valueGenerator.writeStartObject()
      valueGenerator.writeStringField("name", name)
      valueGenerator.writeStringField("type", "str")
      valueGenerator.writeStringField("value", value)
      valueGenerator.writeEndObject()
    } catch (e: IOException) {
      throw ContentHandlerException(e)
    }
  }

  override fun blobBin(name: String, type: ParticleType, value: ByteBuffer) {
    try {
      // Copies only the bytes between position and limit, which also moves the buffer's position
      // to its limit; Jackson then writes them as a base64 string.
      val data = ByteArray(value.remaining())
      value.get(data)
      valueGenerator.writeStartObject()
      valueGenerator.writeStringField("name", name)
      valueGenerator.writeStringField("type", "blob")
      valueGenerator.writeBinaryField("value", data)
      valueGenerator.writeEndObject()
    } catch (e: IOException) {
      throw ContentHandlerException(e)
    }
  }

  override fun geoJsonBin(name: String, value: String) {
    try {
      log.trace("Parsing GeoJSON value: \"{}\"", value)
      // The GeoJSON text is parsed and its structure copied, so the value appears as nested JSON
      // rather than as a quoted string.
      val parser = jsonFactory.createParser(value)
      // copyCurrentStructure copies from the current token, so the parser must first be moved onto
      // the opening token.
      parser.nextToken()
      valueGenerator.writeStartObject()
      valueGenerator.writeStringField("name", name)
      valueGenerator.writeStringField("type", "geojson")
      valueGenerator.writeFieldName("value")
      valueGenerator.copyCurrentStructure(parser)
      valueGenerator.writeEndObject()
    } catch (e: JsonParseException) {
      throw ContentHandlerException("error parsing GeoJSON value", e)
    } catch (e: IOException) {
      throw ContentHandlerException(e)
    }
  }

  override fun listBin(name: String, size: Int, order: ListOrder) {
    try {
      // Wrapping object holding the bin's name, type and value.
      JsonObjectContext(
        generator = this,
        numEntries = 1,
        stringifyKeys = stringifyMapKeys
      ).apply {
        // The wrapper context expects one entry, which is the "value" field whose content is the
        // list that follows.
        startContext(this)
        writeStart(valueGenerator)
        valueGenerator.writeStringField("name", name)
        valueGenerator.writeStringField("type", "list")
        // Only ORDERED adds a field; UNKNOWN and UNORDERED lists carry no order marker at all.
        when (order) {
          ListOrder.UNKNOWN -> {}
          ListOrder.UNORDERED -> {}
          ListOrder.ORDERED -> valueGenerator.writeBooleanField("ordered", true)
        }
        valueGenerator.writeFieldName("value")
        this.valueWritten()
        // Pushes the array context on top of the wrapper, so the element callbacks that follow are
        // written inside "value".
        listValueStart(size)
      }
    } catch (e: IOException) {
      throw ContentHandlerException(e)
    }
  }

  override fun mapBin(name: String, size: Int, order: MapOrder) {
    try {
      // Wrapping object holding the bin's name, type and value.
      JsonObjectContext(
        generator = this,
        numEntries = 1,
        stringifyKeys = stringifyMapKeys
      ).apply {
        startContext(this)
        writeStart(valueGenerator)
        valueGenerator.writeStringField("name", name)
        valueGenerator.writeStringField("type", "map")
        // KEY gives "order":"key" and KEY_VALUE gives "order":"key-value"; the other two orders
        // write nothing.
        when (order) {
          MapOrder.UNKNOWN -> {}
          MapOrder.UNORDERED -> {}
          MapOrder.KEY -> valueGenerator.writeStringField("order", "key")
          MapOrder.KEY_VALUE -> valueGenerator.writeStringField("order", "key-value")
        }
        valueGenerator.writeFieldName("value")
        this.valueWritten()
        mapValueStart(size)
      }
    } catch (e: IOException) {
      throw ContentHandlerException(e)
    }
  }

  override fun listValueStart(size: Int) {
    try {
      JsonArrayContext(
        generator = this,
        numEntries = size
      ).apply {
        startContext(this)
        writeStart(valueGenerator)
        // With zero elements no element callback follows, so the context is ended straight away
        // rather than left open; size 0 yields an empty array.
        if (size == 0) {
          endContext()
        }
      }
    } catch (e: IOException) {
      throw ContentHandlerException(e)
    }
  }

  override fun mapValueStart(size: Int) {
    try {
      JsonObjectContext(
        generator = this,
        numEntries = size,
        stringifyKeys = stringifyMapKeys
      ).apply {
        startContext(this)
        writeStart(valueGenerator)
        // An empty map is ended at once, for the same reason as an empty list.
        if (size == 0) {
          endContext()
        }
      }
    } catch (e: IOException) {
      throw ContentHandlerException(e)
    }
  }

  override fun recordEnd() {
    try {
      // Every list and map context must be ended by now; the check runs only when JVM assertions
      // are enabled.
      assert(context.isEmpty())
      valueGenerator.writeEndArray()
      valueGenerator.writeEndObject()
      flush()
    } catch (e: IOException) {
      throw ContentHandlerException(e)
    }
  }

  /**
   * Opens the top-level object and leaves it open for the metadata and bins that follow.
   */
  private fun writeMessageHeader(msgType: String) {
    valueGenerator.writeStartObject()
    valueGenerator.writeStringField("msg", msgType)
  }

  /**
   * The key is written as a four-element array of namespace, set, digest and user key; a missing
   * set or user key becomes JSON null, so each item keeps its position.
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
    writeUserKey(generator, key.userKey)
    generator.writeEndArray()
  }

  /**
   * Only string, long, double and blob user keys are accepted; any other Value subtype throws a
   * plain Exception, not ContentHandlerException.
   */
  private fun writeUserKey(generator: JsonGenerator, userKey: Value?) {
    if (userKey == null) {
      generator.writeNull()
    } else when (userKey) {
      is Value.StringValue -> generator.writeString(userKey.asString)
      is Value.LongValue -> generator.writeNumber(userKey.asInteger)
      is Value.DoubleValue -> generator.writeNumber(userKey.asDouble)
      is Value.BlobValue -> generator.writeBinary(userKey.asBlob)
      else -> throw Exception("invalid user key type: ${userKey::class.java}")
    }
  }

  /**
   * The same key array appears inside the value document under "key" as well as in the separate
   * key document.
   */
  private fun writeMetadata(metadata: XdrRecordMetadata) {
    try {
      when (metadata.operation) {
        AerospikeOperation.WRITE -> writeMessageHeader("write")
        // Both delete kinds share the "delete" header; only a durable delete adds "durable":true.
        AerospikeOperation.DELETE, AerospikeOperation.DURABLE_DELETE -> {
          writeMessageHeader("delete")
          if (metadata.operation === AerospikeOperation.DURABLE_DELETE) {
            valueGenerator.writeBooleanField("durable", true)
          }
        }
      }
      valueGenerator.writeFieldName("key")
      writeKey(valueGenerator, metadata.key)
      // Generation and expiry are converted with toInt before writing, and each of "gen", "exp"
      // and "lut" is omitted when its value is null.
      metadata.generation?.let {
        valueGenerator.writeNumberField("gen", it.toInt())
      }
      metadata.expiryTime?.let {
        valueGenerator.writeNumberField("exp", it.toInt())
      }
      metadata.lastUpdateTimeMs?.let {
        valueGenerator.writeNumberField("lut", it)
      }
    } catch (e: IOException) {
      throw ContentHandlerException(e)
    }
  }
}
