package com.aerospike.connect.handler

/**
 * Defines the names for metada properties.
 */
class MetadataNames {
    companion object {
        /**
         * These strings are emitted as property names, so renaming one changes the output that
         * consumers parse.
         */
        const val GENERATION = "gen"
        const val EXPIRY = "exp"
        const val LUT = "lut"
        const val DIGEST = "digest"
        const val USER_KEY = "userKey"
        /**
         * Marks whether a delete was durable, the same distinction MessagePackHandler encodes as a
         * flag bit.
         */
        const val DURABLE_DELETE = "durable"

        // Name of the property that holds the operation type
        const val OPERATION = "msg"

        // Values of the `msg` property
        const val WRITE_OPERATION_TYPE = "write"
        const val DELETE_OPERATION_TYPE = "delete"

        // Message section names
        const val NAMESPACE = "namespace"
        const val SET = "set"
        const val KEY = "key"
        const val BINS = "bins"
    }
}
