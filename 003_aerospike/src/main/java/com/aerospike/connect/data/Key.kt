/*
 * Represents an Aerospike record identifier as a serializable value that converts to and from the
 * client's Key. from maps client user-key types onto Value: ints and longs become long, and floats
 * and doubles become double. toAerospikeKey maps them back, but from never sets lastUpdateTimeMs,
 * and that field is not passed to the client key. Equality and hashing use every property and
 * compare the digest by content, so keys that differ only in update time are unequal. toString
 * adds Base64 forms of the digest and of a blob user key.
 */
package com.aerospike.connect.data

import com.aerospike.client.Value.BytesValue
import com.aerospike.client.Value.DoubleValue
import com.aerospike.client.Value.FloatValue
import com.aerospike.client.Value.IntegerValue
import com.aerospike.client.Value.LongValue
import com.aerospike.client.Value.StringValue
import java.io.Serializable
import java.util.Base64

/**
 * Representation of a unique Aerospike record identifier. Consists of a namespace, a set name and a primary key.
 * @param namespace The Aerospike namespace to which the record belongs
 * @param set The Aerospike set name to which the record belongs
 * @param digest The unique digest (computed hash) identifying the record
 * @param lastUpdateTimeMs in millis
 */
class Key @JvmOverloads constructor(
    val namespace: String,
    val set: String?,
    val digest: ByteArray,
    val userKey: Value? = null,
    val lastUpdateTimeMs: Long? = null
) : Serializable {

    fun toAerospikeKey(): com.aerospike.client.Key {
        // Each Value kind goes to the client Value.get overload for its type. The client Key
        // constructor that takes a digest is used, so the stored digest is kept rather than
        // recomputed from the user key.
        val wrappedUserKey = when (userKey) {
            null -> null
            is Value.StringValue -> com.aerospike.client.Value.get(userKey.asString)
            is Value.LongValue -> com.aerospike.client.Value.get(userKey.asInteger)
            is Value.DoubleValue -> com.aerospike.client.Value.get(userKey.asDouble)
            is Value.BlobValue -> com.aerospike.client.Value.get(userKey.asBlob)
            else -> throw Exception("unknown key type: ${userKey.javaClass}")
        }
        return com.aerospike.client.Key(this.namespace, this.digest, this.set, wrappedUserKey)
    }

    companion object {
        fun from(key: com.aerospike.client.Key): Key {
            // The client's IntegerValue and FloatValue are widened here, so only long and double
            // numeric kinds reach Value.
            val userKey = when (key.userKey) {
                null -> null
                is IntegerValue -> Value.from((key.userKey.`object` as Int).toLong())
                is LongValue -> Value.from((key.userKey.`object` as Long))
                is FloatValue -> Value.from((key.userKey.`object` as Float).toDouble())
                is DoubleValue -> Value.from((key.userKey.`object` as Double))
                is StringValue -> Value.from((key.userKey.`object` as String))
                is BytesValue -> Value.from((key.userKey.`object` as ByteArray))
                else -> throw Exception("error converting Aerospike client user key, unknown type - ${key.userKey.javaClass}")
            }
            return Key(key.namespace, key.setName, key.digest, userKey)
        }

        private const val serialVersionUID = 2901118156985920548L
    }

    private fun toBase64(bs: ByteArray) = String(Base64.getEncoder().encode(bs))

    /**
     * Computed once, on first use in toString. A blob key is shown as Base64, any other key by its
     * own toString, and a null key stays null.
     */
    private val userKeyString by lazy {
        userKey?.let {
            (it as? Value.BlobValue)?.run {
                toBase64(this.asBlob)
            } ?: userKey.toString()
        }
    }
    private val digestString by lazy {
        toBase64(digest)
    }

    /**
     * ByteArray equality is by reference, so the digest is compared with contentEquals, and
     * hashCode uses contentHashCode to stay consistent with it.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Key) return false

        if (namespace != other.namespace) return false
        if (set != other.set) return false
        if (!digest.contentEquals(other.digest)) return false
        if (userKey != other.userKey) return false
        return lastUpdateTimeMs == other.lastUpdateTimeMs
    }

    override fun hashCode(): Int {
        var result = namespace.hashCode()
        result = 31 * result + (set?.hashCode() ?: 0)
        result = 31 * result + digest.contentHashCode()
        result = 31 * result + (userKey?.hashCode() ?: 0)
        result = 31 * result + (lastUpdateTimeMs?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Key(namespace='$namespace', set=$set, digest=${digest.contentToString()}, userKey=$userKey, lastUpdateTimeMs=$lastUpdateTimeMs, userKeyString=$userKeyString, digestString='$digestString')"
    }
}
