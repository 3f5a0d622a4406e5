/*
 * Collects record bins into the bins map by name and keeps the metadata from the latest
 * recordStart or recordDelete. Blob and GeoJSON bins become Aerospike client Value objects with
 * their particle type; nested values go to addToTopChildContext. No method here clears bins.
 */
package com.aerospike.connect.handler

import com.aerospike.client.Value
import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.outbound.ParticleType
import java.nio.ByteBuffer

class BinGenerator : AbstractHandler() {
    val bins: MutableMap<String, Any?> = mutableMapOf()
    /**
     * Being lateinit, this throws if read before recordStart or recordDelete has run.
     */
    lateinit var xdrRecordMetadata: XdrRecordMetadata
        private set

    override fun recordStart(xdrRecordMetadata: XdrRecordMetadata) {
        this.xdrRecordMetadata = xdrRecordMetadata
    }

    override fun recordEnd() {
        // no op
    }

    override fun recordDelete(xdrRecordMetadata: XdrRecordMetadata) {
        this.xdrRecordMetadata = xdrRecordMetadata
    }

    override fun putValue(name: String, value: Any?) {
        bins[name] = value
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
        addToTopChildContext(Value.BytesValue(toBytes(value), type.toInt()))
    }

    override fun geoJsonValue(value: String) {
        addToTopChildContext(Value.GeoJSONValue(value))
    }

    /**
     * Copies from the buffer's position to its limit and advances the position, so the buffer ends
     * up consumed.
     */
    private fun toBytes(value: ByteBuffer): ByteArray {
        val result = ByteArray(value.remaining())
        value.get(result)
        return result
    }
}
