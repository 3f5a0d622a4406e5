/*
 * Collects one record as Aerospike client Bin objects plus its metadata. Scalar bins and finished
 * collections from the parent's stack arrive through putValue, while blob and GeoJSON bins skip it
 * so they keep their particle type or GeoJSON form. recordStart or recordDelete must run before
 * operation, key or metadata is called, since reading the lateinit field before then throws.
 */
package com.aerospike.connect.handler

import com.aerospike.client.Bin
import com.aerospike.connect.aerospike.AerospikeOperation
import com.aerospike.connect.data.Key
import com.aerospike.connect.data.Metadata
import com.aerospike.connect.data.ParticleType
import com.aerospike.connect.data.RecordParsingMetadata
import java.nio.ByteBuffer

open class AerospikeRecordHandler : AbstractHandler() {
    private lateinit var metadata: Metadata
    private var bins = mutableListOf<Bin>()
    protected var recordParsingMetadata: RecordParsingMetadata? = null

    override fun putValue(name: String, value: Any?) {
        bins.add(Bin(name, value))
    }

    override fun recordStart(metadata: Metadata) {
        this.metadata = metadata
    }

    override fun recordEnd() {}

    override fun recordDelete(metadata: Metadata) {
        this.metadata = metadata
    }

    override fun blobBin(name: String, type: ParticleType, value: ByteBuffer) {
        // Copies only the bytes between position and limit, which also moves the buffer's
        // position; the particle type byte is stored on the Bin.
        val bytes = ByteArray(value.remaining())
        value.get(bytes)
        bins.add(Bin(name, bytes, type.asByte()))
    }

    override fun geoJsonBin(name: String, value: String) {
        bins.add(Bin.asGeoJSON(name, value))
    }

    fun operation(): AerospikeOperation {
        return metadata.operation
    }

    fun key(): Key {
        return metadata.key
    }

    fun metadata(): Metadata {
        return metadata
    }

    fun bins(): List<Bin> {
        return bins
    }
}
