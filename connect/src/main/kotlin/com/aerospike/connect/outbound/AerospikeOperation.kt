package com.aerospike.connect.outbound

/**
 * The operation an Aerospike change notification carries.
 */
enum class AerospikeOperation {
    WRITE,
    DELETE,
    DURABLE_DELETE;

    val isDelete: Boolean
        get() = this != WRITE
}
