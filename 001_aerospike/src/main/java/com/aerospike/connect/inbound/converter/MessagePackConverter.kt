/*
 * Decodes MessagePack payloads into Aerospike client objects. convertValue reads a versioned list
 * [version, opType, operation] and builds a put or a delete. convertKey turns a [namespace, set,
 * digest, userKey] list into a Key. Both paths share the private list-based convertKey, and puts
 * also send each bin through convertBins, which re-packs maps and lists with Packer so that nested
 * structure survives. Malformed input fails with a cast or index exception, or with a plain
 * Exception for a bad version, operation type or map ordering.
 */
package com.aerospike.connect.inbound.converter

import com.aerospike.client.Bin
import com.aerospike.client.Key
import com.aerospike.client.Value
import com.aerospike.client.cdt.MapOrder
import com.aerospike.client.util.Packer
import com.aerospike.client.policy.WritePolicy
import com.aerospike.connect.inbound.operation.AerospikeDeleteOperation
import com.aerospike.connect.inbound.operation.AerospikePutOperation
import com.aerospike.connect.inbound.operation.AerospikeSingleRecordOperation
import com.aerospike.connect.logging.KotlinLogging
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.inject.name.Named
import jakarta.inject.Inject

class MessagePackConverter @Inject constructor(
    @Named("com.aerospike.connect.serde.SerdeGuiceModule.messagePackMapper")
    private val objectMapper: ObjectMapper
) {
    companion object {
        private val log = KotlinLogging.logger {}
    }
    fun convertValue(data: ByteArray): AerospikeSingleRecordOperation {
        val oplist = objectMapper.readValue(data, List::class.java)
        // Only version 1 is accepted, and any other number rejects the whole message.
        val version = oplist[0] as Int
        if (version != 1) {
            throw Exception("invalid version, expected 1 got $version")
        }

        val opType = oplist[1] as Int
        val operation = oplist[2] as List<*>

        return when(opType) {
            1 -> { // write
                // The write branch reads these positions: 0 is the key list, 1 is the generation,
                // 2 is the absolute expiry in epoch seconds, and 4 is the bins.
                val key = convertKey(operation[0] as List<Any?>)
                val writePolicy = WritePolicy()
                // only set parts of the policy that we need to.
                (operation[1] as Int?)?.let {
                    writePolicy.generation = it
                }

                (operation[2] as Int?)?.let {
                    // An expiry of 0 maps to -1. Any other value becomes a relative TTL: an expiry
                    // of 1000 with the clock at 940 gives 60, while 900 gives -40 and leaves the
                    // default expiration.
                    if (it == 0) {
                        writePolicy.expiration = -1
                    } else {
                        val epochSeconds = (System.currentTimeMillis() / 1000).toInt()
                        val ttl = it - epochSeconds
                        if (ttl > 0) {
                            writePolicy.expiration = ttl
                        }
                        // if the expiration is in the past, don't set it
                    }
                }

                val bins = convertBins(operation[4] as List<Any?>)

                log.trace { "write record key=$key ttl=${writePolicy.expiration} bins=${bins}" }
                AerospikePutOperation(
                    key,
                    writePolicy,
                    bins
                )
            }
            2 -> { // delete
                val key = convertKey(operation[0] as List<Any?>)
                val deletePolicy = WritePolicy()
                // Position 1 must be a non-null Int. Only 1 turns durable delete on, and every
                // other number leaves it off.
                deletePolicy.durableDelete = operation[1] as Int == 1
                log.trace { "delete record key=$key durable=${deletePolicy.durableDelete}" }
                AerospikeDeleteOperation(key, deletePolicy)
            }
            else -> throw Exception("unknown operation type - $opType")
        }

    }

    private fun convertBins(bins: List<Any?>): List<Bin> {
        // Each bin arrives as [name, type, ordering, value], and the type number chooses how the
        // value is wrapped.
        return bins.map { it ->
            val binList = it as List<Any?>
            val name = binList[0] as String
            val type = binList[1] as Int
            val ordering = binList[2] as Int
            val value = binList[3]
            when (type) {
                7 -> { // raw bytes
                    Bin(name, value as ByteArray, type)
                }
                19 -> { // map: keep nesting intact, just reencode.
                    val map = value as Map<*, *>
                    // The ordering is matched against MapOrder attribute values. Ordered maps are
                    // packed as an entry list together with their MapOrder.
                    val encodedVal: ByteArray = when (ordering) {
                        MapOrder.UNORDERED.attributes -> {
                            Packer.pack(map)
                        }
                        MapOrder.KEY_ORDERED.attributes -> {
                            Packer.pack(map.entries.toList(), MapOrder.KEY_ORDERED)
                        }
                        MapOrder.KEY_VALUE_ORDERED.attributes -> {
                            Packer.pack(map.entries.toList(), MapOrder.KEY_VALUE_ORDERED)
                        }
                        else -> {
                            throw Exception("unknown map ordering - $ordering")
                        }
                    }

                    Bin(name, encodedVal, type)
                }
                20 -> { // list: keep nesting intact, just reencode
                    val list = value as List<*>

                    val encodedVal = Packer.pack(list)

                    Bin(name, encodedVal, type)
                }
                23 -> { // geojsons comes in as a string
                    val geo = value as String

                    // Wrapping in GeoJSONValue gives the bin a geo type instead of a plain string.
                    Bin(name, Value.GeoJSONValue(geo))
                }
                else -> {
                    // The value is typed Any?, so Bin's Object overload is used for it.
                    Bin(name, value)
                }
            }
        }
    }

    fun convertKey(data: ByteArray): Key {
        val keylist = objectMapper.readValue(data, List::class.java)
        return convertKey(keylist as List<Any?>)
    }

    private fun convertKey(keylist: List<Any?>): Key {
        val namespace = keylist[0] as String
        // The set is optional, and a null or non-string entry becomes a null set.
        val set = keylist[1] as? String
        // The Key is built from the supplied digest. The user key is only carried alongside it.
        val digest = keylist[2] as ByteArray
        val userkey = keylist[3]?.let { q -> Value.get(q) }
        return Key(namespace, digest, set, userkey)
    }
}
