/*
 * Names write and delete kinds; isDelete is true for both delete kinds.
 */
package com.aerospike.connect.aerospike

enum class AerospikeOperation {
    WRITE,
    DELETE,
    DURABLE_DELETE;

    val isDelete: Boolean
        get() = when (this) {
            DELETE, DURABLE_DELETE -> true
            else -> false
        }
}
