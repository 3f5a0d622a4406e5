/*
 * Parses configuration strings into a log output format for Jackson; a null input yields null.
 */
package com.aerospike.connect.logging

import com.fasterxml.jackson.annotation.JsonCreator

import java.util.Locale

enum class LogFormat {
    SIMPLE,
    JSON;

    companion object {
        @JvmStatic
        @JsonCreator
        fun fromString(key: String?): LogFormat? {
            return key?.let {
                try {
                    // Case and hyphens are normalised, so "json" matches JSON; unknown names
                    // throw.
                    valueOf(it.uppercase(Locale.ROOT).replace("-", "_"))
                } catch (e: IllegalArgumentException) {
                    throw Exception("unknown log format ${it}")
                }
            }
        }
    }
}
