/*
 * Holds the string keys for record metadata fields and for write and delete operation types as
 * compile-time constants, so every caller uses one spelling.
 */
package com.aerospike.connect.handler

class MetadataNames {
  companion object {
    const val GENERATION = "gen"
    const val EXPIRY = "exp"
    const val LUT = "lut"
    const val DIGEST = "digest"
    const val USER_KEY = "userKey"
    const val DURABLE_DELETE = "durable"
    const val OPERATION = "msg"
    const val WRITE_OPERATION_TYPE = "write"
    const val DELETE_OPERATION_TYPE = "delete"
    const val NAMESPACE = "namespace"
    const val SET = "set"
    const val KEY = "key"
    const val BINS = "bins"
  }
}
