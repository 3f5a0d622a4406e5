/*
 * Holds a record key as namespace, optional set, digest, optional user key and optional
 * last-update time, and converts it to and from the Aerospike client Key. The companion from
 * builds one from a client key and leaves the update time null. toAerospikeKey goes the other way
 * and drops that time. Equality and hashing cover all five fields and compare the digest by
 * content. The Base64 strings used in toString are computed lazily, on first use.
 */
package com.aerospike.connect.data

import java.io.Serializable
import java.util.Base64

class Key @JvmOverloads constructor(
    val namespace: String,
    val set: String?,
    val digest: ByteArray,
    val userKey: Value? = null,
    val lastUpdateTimeMs: Long? = null
) : Serializable {
    /**
     * Blob user keys are shown as Base64; any other user key uses its own toString.
     */
    private val userKeyString : String? by lazy {
        when (userKey) {
            null -> null
            is Value.BlobValue -> toBase64(userKey.asBlob)
            else -> userKey.toString()
        }
    }

    // Base64 form of the digest, shown in toString.
    private val digestString : String by lazy {
        toBase64(digest)
    }

    fun toAerospikeKey(): com.aerospike.client.Key {
        // Only string, long, double and blob user keys are mapped; any other Value subtype throws.
        val aerospikeUserKey = when (userKey) {
            null -> null
            is Value.StringValue -> com.aerospike.client.Value.get(userKey.asString)
            is Value.LongValue -> com.aerospike.client.Value.get(userKey.asInteger)
            is Value.DoubleValue -> com.aerospike.client.Value.get(userKey.asDouble)
            is Value.BlobValue -> com.aerospike.client.Value.get(userKey.asBlob)
            else -> throw Exception("unknown key type: " + userKey.javaClass)
        }

        // The stored digest is passed as is, so the client key does not derive one from the user
        // key.
        return com.aerospike.client.Key(namespace, digest, set, aerospikeUserKey)
    }

    private fun toBase64(bs: ByteArray): String {
        return String(Base64.getEncoder().encode(bs))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Key) return false
        if (namespace != other.namespace) return false
        if (set != other.set) return false
        // ByteArray equals compares identity, so contentEquals is needed for two keys with equal
        // bytes to match.
        if (!digest.contentEquals(other.digest)) return false
        if (userKey != other.userKey) return false
        // Keys that differ only in lastUpdateTimeMs are not equal.
        if (lastUpdateTimeMs != other.lastUpdateTimeMs) return false
        return true
    }

    override fun hashCode(): Int {
        var result = namespace.hashCode()
        result = 31 * result + (set?.hashCode() ?: 0)
        // contentHashCode matches the contentEquals check in equals, so equal keys hash alike.
        result = 31 * result + digest.contentHashCode()
        result = 31 * result + (userKey?.hashCode() ?: 0)
        result = 31 * result + (lastUpdateTimeMs?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // The digest appears twice: as a list of bytes and as Base64.
        return "Key(namespace='$namespace', set=$set, digest=${digest.contentToString()}, " +
            "userKey=$userKey, lastUpdateTimeMs=$lastUpdateTimeMs, userKeyString=$userKeyString, " +
            "digestString='$digestString')"
    }

    companion object {
        private const val serialVersionUID: Long = 2901118156985920548L

        fun from(key: com.aerospike.client.Key): Key {
            // Integer and float client keys are passed to Value.from as Int and Float; any other
            // client value type throws.
            val userKey = when (key.userKey) {
                null -> null
                is com.aerospike.client.Value.IntegerValue -> Value.from(key.userKey.getObject() as Int)
                is com.aerospike.client.Value.LongValue -> Value.from(key.userKey.getObject() as Long)
                is com.aerospike.client.Value.FloatValue -> Value.from(key.userKey.getObject() as Float)
                is com.aerospike.client.Value.DoubleValue -> Value.from(key.userKey.getObject() as Double)
                is com.aerospike.client.Value.StringValue -> Value.from(key.userKey.getObject() as String)
                is com.aerospike.client.Value.BytesValue -> Value.from(key.userKey.getObject() as ByteArray)
                else -> throw Exception("error converting Aerospike client user key, unknown type - " + key.userKey.javaClass)
            }
            return Key(key.namespace, key.setName, key.digest, userKey)
        }
    }
}
