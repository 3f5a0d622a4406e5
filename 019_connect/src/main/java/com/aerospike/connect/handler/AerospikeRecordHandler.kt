/*
 * Collects one record's operation, key, metadata and bins from handler callbacks so callers can
 * read them afterwards through the accessor methods. recordStart marks a write and keeps the
 * metadata, recordDelete marks a plain or durable delete, and each bin callback appends to the
 * shared bins list.
 */
package com.aerospike.connect.handler

import com.aerospike.client.Bin
import com.aerospike.connect.aerospike.AerospikeOperation
import com.aerospike.connect.data.Key
import com.aerospike.connect.data.Metadata
import com.aerospike.connect.data.ParticleType
import java.nio.ByteBuffer

class AerospikeRecordHandler : AbstractHandler() {
    /**
     * Reading operation() or key() before recordStart or recordDelete throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var op: AerospikeOperation
    private lateinit var key: Key
    private var meta: Metadata? = null
    private val bins: MutableList<Bin> = mutableListOf()

    override fun putValue(name: String, value: Any?) {
        bins.add(Bin(name, value))
    }

    override fun blobBin(name: String, type: ParticleType, value: ByteBuffer) {
        // Copies only the bytes between position and limit, and get moves the buffer's position up
        // to its limit.
        val bytes = ByteArray(value.remaining())
        value.get(bytes)
        val bin = Bin(name, bytes, type.asByte())
        bins.add(bin)
    }

    override fun geoJsonBin(name: String, value: String) {
        val bin = Bin.asGeoJSON(name, value)
        bins.add(bin)
    }

    override fun recordStart(key: Key, meta: Metadata, nBins: Int) {
        this.key = key
        this.meta = meta
        this.op = AerospikeOperation.WRITE
    }

    override fun recordEnd() {
    }

    override fun recordDelete(key: Key, durableDelete: Boolean) {
        this.key = key
        this.op = if (durableDelete) AerospikeOperation.DURABLE_DELETE else AerospikeOperation.DELETE
    }

    fun operation() = op
    fun key() = key
    fun metadata() = meta
    fun bins() = bins
}
