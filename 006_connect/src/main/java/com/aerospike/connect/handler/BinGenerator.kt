/*
 * Stores each finished bin in bins by name and keeps the metadata from the latest recordStart or
 * recordDelete. Blob, GeoJSON, binary and extension values are wrapped in client Value objects
 * instead of the raw buffers or strings the base class keeps. Nothing here clears bins, so an
 * instance reused for another record keeps the earlier bins.
 */
package com.aerospike.connect.handler

import com.aerospike.client.Value
import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.outbound.ParticleType
import java.nio.ByteBuffer

/**
 * Collects the bins and metadata of a record.
 */
class BinGenerator : AbstractHandler() {

    val bins: MutableMap<String, Any?> = mutableMapOf()

    /**
     * Record metadata received via [AbstractHandler.recordStart] or [AbstractHandler.recordDelete]
     */
    lateinit var xdrRecordMetadata: XdrRecordMetadata
        /**
         * Reading this before recordStart or recordDelete throws
         * UninitializedPropertyAccessException.
         */
        private set

    override fun recordStart(xdrRecordMetadata: XdrRecordMetadata) {
         this.xdrRecordMetadata = xdrRecordMetadata
    }

    override fun recordEnd() {
    }

    override fun recordDelete(xdrRecordMetadata: XdrRecordMetadata) {
        this.xdrRecordMetadata = xdrRecordMetadata
    }

    override fun putValue(name: String, value: Any?) {
        bins[name] = value
    }

    /**
     * Copies the remaining bytes and advances the buffer's position, leaving no bytes remaining in
     * it.
     */
    private fun toBytes(value: ByteBuffer): ByteArray {
        val bytes = ByteArray(value.remaining())
        value[bytes]
        return bytes
    }

    override fun blobBin(name: String, type: ParticleType, value: ByteBuffer) {
        putValue(name, Value.BytesValue(toBytes(value), type.value))
    }

    override fun geoJsonBin(name: String, value: String) {
        putValue(name, Value.GeoJSONValue(value))
    }

    override fun binaryValue(value: ByteBuffer) {
        addToTopChildContext(Value.BytesValue(toBytes(value), ParticleType.BLOB.value))
    }

    override fun extensionValue(type: Byte, value: ByteBuffer) {
        // The extension type byte becomes the particle type of the wrapped bytes.
        addToTopChildContext(Value.BytesValue(toBytes(value), type.toInt()))
    }

    override fun geoJsonValue(value: String) {
        addToTopChildContext(Value.GeoJSONValue(value))
    }
}
