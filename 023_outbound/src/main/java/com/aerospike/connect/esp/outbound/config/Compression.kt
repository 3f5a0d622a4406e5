/*
 * Compression choices read from configuration. fromString lowercases its input before matching, so
 * "GZIP" and "Gzip" both give Gzip, and any other string throws.
 */
package com.aerospike.connect.esp.outbound.config

import com.fasterxml.jackson.annotation.JsonCreator

enum class Compression {
    None,
    Gzip;

    companion object {
        @JsonCreator
        @JvmStatic
        fun fromString(str: String): Compression =
            when (str.lowercase()) {
                "none" -> None
                "gzip" -> Gzip
                else -> throw Exception("unknown compression type: $str")
            }
    }
}
