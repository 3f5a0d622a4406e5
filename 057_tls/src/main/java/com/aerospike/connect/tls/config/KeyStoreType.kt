/*
 * Maps configuration strings to key store format constants for JSON deserialization; null yields
 * null and an unmatched string throws.
 */
package com.aerospike.connect.tls.config

import com.fasterxml.jackson.annotation.JsonCreator

enum class KeyStoreType {
    JKS,
    JCEKS,
    PKCS12,
    PKCS11,
    DKS,
    Windows_MY,
    BKS,
    PEM;

    companion object {
        // Case-insensitive lookup; '-' in the key maps to '_' in the constant name.
        @JvmStatic
        @JsonCreator
        fun fromString(key: String?): KeyStoreType? {
            if (key == null) return null
            try {
                // For example, "windows-my" becomes "windows_my", which matches Windows_MY.
                return entries.first { it.name.equals(key.replace("-", "_"), ignoreCase = true) }
            } catch (_: NoSuchElementException) {
            }
            // Reached only when no constant matched.
            throw Exception("unknown store type $key")
        }
    }
}
