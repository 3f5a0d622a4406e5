/*
 * Lists record operations; isDelete counts both DELETE and DURABLE_DELETE as deletes.
 */
package com.aerospike.connect.aerospike

enum class AerospikeOperation {
    WRITE,
    DELETE,
    DURABLE_DELETE;

    fun isDelete(): Boolean {
        return this == DELETE || this == DURABLE_DELETE
    }
}
