/*
 * Identifies a record by namespace, optional set, digest bytes and an optional typed user key,
 * plus an optional last-update time. It converts to the client's Key by mapping each Value subtype
 * to a client value. It compares and hashes the digest by content rather than by array identity.
 * Base64 text for the digest and for blob user keys is built lazily and used only in toString.
 */
package com.aerospike.connect.data

import java.io.Serializable
import java.util.Arrays
import java.util.Base64
import kotlin.text.Charsets

/**
 * This class represents a record in Aerospike Database. The following fields identify the record namespace,set and
 * key (digest and userKey)
 */
class Key @JvmOverloads constructor(
    val namespace: String,
    val set: String?,
    @get:JvmName("getDigest")
    val digest: ByteArray,
    @get:JvmName("getUserKey")
    val userKey: Value? = null,

    @get:JvmName("getLastUpdateTimeMs")
    val lastUpdateTimeMs: Long? = null
) : Serializable {

    /**
     * Blob keys become Base64 text and other values use their own toString. The result is computed
     * once, on the first toString call.
     */
    private val userKeyString: String? by lazy {
        if (userKey == null) null else if (userKey is Value.BlobValue) toBase64(userKey.asBlob) else userKey.toString()
    }

    private val digestString: String by lazy {
        toBase64(digest)
    }

    fun toAerospikeKey(): com.aerospike.client.Key {
        // Only string, long, double and blob keys map. Any other Value subtype throws, so a new
        // subtype needs its own branch here.
        val userKeyValue = when (userKey) {
            null -> null
            is Value.StringValue -> com.aerospike.client.Value.get(userKey.asString)
            is Value.LongValue -> com.aerospike.client.Value.get(userKey.asInteger)
            is Value.DoubleValue -> com.aerospike.client.Value.get(userKey.asDouble)
            is Value.BlobValue -> com.aerospike.client.Value.get(userKey.asBlob)
            else -> throw Exception("unknown key type: ${userKey.javaClass}")
        }
        // Passes the stored digest rather than recomputing one from the set and user key.
        return com.aerospike.client.Key(namespace, digest, set, userKeyValue)
    }

    /**
     * Converts the byte array to a base64 String.
     */
    private fun toBase64(bs: ByteArray) = Base64.getEncoder().encode(bs).toString(Charsets.UTF_8)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Key) return false

        if (namespace != other.namespace) return false
        if (set != other.set) return false
        // contentEquals is needed because ByteArray equality is by reference. Without it, two keys
        // holding equal digest bytes in separate arrays would compare unequal.
        if (!digest.contentEquals(other.digest)) return false
        if (userKey != other.userKey) return false
        if (lastUpdateTimeMs != other.lastUpdateTimeMs) return false

        return true
    }

    override fun hashCode(): Int {
        var result = namespace.hashCode()
        result = 31 * result + (set?.hashCode() ?: 0)
        // The digest must be hashed by content so that the hash agrees with equals.
        result = 31 * result + digest.contentHashCode()
        result = 31 * result + (userKey?.hashCode() ?: 0)
        result = 31 * result + (lastUpdateTimeMs?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Key(namespace='$namespace', set=$set, digest=${Arrays.toString(digest)}, userKey=$userKey, " +
                "lastUpdateTimeMs=$lastUpdateTimeMs, userKeyString=$userKeyString, digestString='$digestString')"
    }

    companion object {
        private const val serialVersionUID = 2901118156985920548L
    }



}
