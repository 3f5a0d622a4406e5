/*
 * Lists key store formats and lets Jackson build one from a string.
 */
package com.aerospike.connect.tls.config

import com.fasterxml.jackson.annotation.JsonCreator
import kotlin.jvm.JvmStatic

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
        @JsonCreator
        @JvmStatic
        fun fromString(key: String?): KeyStoreType? {
            if (key == null) {
                return null
            }
            return try {
                // Matching ignores case and reads hyphens as underscores, so "windows-my" matches
                // Windows_MY.
                KeyStoreType.entries.first { it.name.equals(key.replace("-", "_"), ignoreCase = true) }
            } catch (e: NoSuchElementException) {
                // Input that matches no entry raises a generic Exception naming the key.
                throw Exception("unknown store type $key")
            }
        }
    }
}
