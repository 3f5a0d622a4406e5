package com.aerospike.connect.handler

import com.aerospike.connect.data.ListOrder
import com.aerospike.connect.data.MapOrder
import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.outbound.ParticleType

import java.math.BigInteger
import java.nio.ByteBuffer

/**
 * A handler that does nothing in its implementation
 */
open class NoopHandler: ContentHandler {
  /**
   * Every callback ignores its arguments, so a subclass overrides only the events it cares about.
   * The class is open for that reason.
   */
  override fun recordStart(xdrRecordMetadata: XdrRecordMetadata) {
    // do nothing
  }

  override fun recordEnd() {
    // do nothing
  }

  override fun recordDelete(xdrRecordMetadata: XdrRecordMetadata) {
    // do nothing
  }

  override fun booleanBin(name: String, value: Boolean) {
    // do nothing
  }

  override fun integerBin(name: String, value: Long) {
    // do nothing
  }

  override fun doubleBin(name: String, value: Double) {
    // do nothing
  }

  override fun stringBin(name: String, value: String) {
    // do nothing
  }

  override fun blobBin(name: String, type: ParticleType, value: ByteBuffer) {
    // do nothing
  }

  override fun geoJsonBin(name: String, value: String) {
    // do nothing
  }

  override fun listBin(name: String, size: Int, order: ListOrder) {
    // do nothing
  }

  override fun mapBin(name: String, size: Int, order: MapOrder) {
    // do nothing
  }

  override fun listValueStart(size: Int) {
    // do nothing
  }

  override fun mapValueStart(size: Int) {
    // do nothing
  }

  override fun nilValue() {
    // do nothing
  }

  override fun booleanValue(value: Boolean) {
    // do nothing
  }

  override fun integerValue(value: Long) {
    // do nothing
  }

  /**
   * Separate overload for integers beyond the Long range. A subclass that overrides only the Long
   * version drops these values.
   */
  override fun integerValue(value: BigInteger) {
    // do nothing
  }

  override fun floatValue(value: Double) {
    // do nothing
  }

  override fun binaryValue(value: ByteBuffer) {
    // do nothing
  }

  /**
   * The extension type byte is passed through unchanged next to its raw payload.
   */
  override fun extensionValue(type: Byte, value: ByteBuffer) {
    // do nothing
  }

  override fun stringValue(value: String) {
    // do nothing
  }

  override fun geoJsonValue(value: String) {
    // do nothing
  }
}
