package com.aerospike.connect.handler

/**
 * List of names of attributes of an exported record.
 */
class MetadataNames {
    /**
     * These are const vals, so Kotlin inlines them at each use site; code compiled against an
     * older value keeps it until recompiled.
     */
    companion object {
        /**
         * Record generation.
         */
        const val GENERATION = "gen"
        /**
         * Record expiry time.
         */
        const val EXPIRY = "exp"
        /**
         * Record last update time.
         */
        const val LUT = "lut"
        /**
         * Record digest.
         */
        const val DIGEST = "digest"
        /**
         * User key.
         */
        const val USER_KEY = "userKey"
        /**
         * Durable delete flag.
         */
        const val DURABLE_DELETE = "durable"

        /**
         * Type of operation (e.g. "write", "delete")
         */
        const val OPERATION = "msg"
        /**
         * Write operation message.
         */
        const val WRITE_OPERATION_TYPE = "write"
        /**
         * Delete operation message.
         */
        const val DELETE_OPERATION_TYPE = "delete"

        /**
         * Namespace name.
         */
        const val NAMESPACE = "namespace"
        /**
         * Set name.
         */
        const val SET = "set"
    }
}
