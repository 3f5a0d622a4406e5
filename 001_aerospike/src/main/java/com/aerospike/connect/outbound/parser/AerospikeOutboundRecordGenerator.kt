/*
 * Collects the callbacks for one XDR record into Aerospike bins and its metadata, which get()
 * wraps into an AerospikeOutboundRecord. recordStart or recordDelete must run before get,
 * operation, key or metadata, because until then reading the lateinit metadata throws
 * UninitializedPropertyAccessException.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.client.Bin
import com.aerospike.connect.aerospike.AerospikeOperation
import com.aerospike.connect.data.Key
import com.aerospike.connect.data.ParticleType
import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.handler.AbstractHandler
import java.nio.ByteBuffer

/**
 * An [OutboundRecordGenerator] that generates [AerospikeOutboundRecords][AerospikeOutboundRecord]
 * by converting XDR records to Aerospike's internal representation ([Bin]s).
 *
 * GeoJSON bins are created with [Bin.asGeoJSON].
 */
class AerospikeOutboundRecordGenerator : AbstractHandler(), OutboundRecordGenerator {
    // Output
    private lateinit var metadata: XdrRecordMetadata
    private var bins: MutableList<Bin> = mutableListOf()

    override fun putValue(name: String, value: Any?) {
        bins.add(Bin(name, value))
    }

    override fun blobBin(name: String, type: ParticleType, value: ByteBuffer) {
        // Copies only the bytes between position and limit, and leaves the buffer at its limit.
        // For position 2 and limit 10, the bin holds 8 bytes.
        val bytes = ByteArray(value.remaining())
        value.get(bytes)
        val bin = Bin(name, bytes, type.asByte())
        bins.add(bin)
    }

    override fun geoJsonBin(name: String, value: String) {
        bins.add(Bin.asGeoJSON(name, value))
    }

    override fun recordStart(xdrRecordMetadata: XdrRecordMetadata) {
        metadata = xdrRecordMetadata
    }

    override fun recordEnd() {
        // no-op
    }

    /**
     * A delete sets the metadata the same way a start does, so get then returns that metadata with
     * whatever bins were added.
     */
    override fun recordDelete(xdrRecordMetadata: XdrRecordMetadata) {
        metadata = xdrRecordMetadata
    }

    fun operation(): AerospikeOperation {
        return metadata.operation
    }

    fun key(): Key {
        return metadata.key
    }

    fun metadata() : XdrRecordMetadata {
        return metadata
    }

    fun bins(): List<Bin> {
        return bins
    }

    override fun get() : AerospikeOutboundRecord {
        return AerospikeOutboundRecord(metadata(), bins())
    }
}
