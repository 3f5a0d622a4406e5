/*
 * Lists the compression choices and lets Jackson build one from a config string.
 */
package com.aerospike.connect.esp.outbound.config

import com.fasterxml.jackson.annotation.JsonCreator

import kotlin.jvm.JvmStatic

enum class Compression {
    None,
    Gzip;

    companion object {
        @JvmStatic
        @JsonCreator
        fun fromString(str: String): Compression {
            // Matching ignores case, so "GZIP" yields Gzip, and any other string throws.
            return when (str.lowercase()) {
                "none" -> None
                "gzip" -> Gzip
                else -> throw Exception("unknown compression type: $str")
            }
        }
    }
}
