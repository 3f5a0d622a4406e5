package com.aerospike.connect.tls.config

import com.fasterxml.jackson.annotation.JsonCreator

import kotlin.jvm.JvmStatic

enum class KeyStoreType {
    // Java Key Store
    JKS,

    // Java Cryptography Extension Key Store
    JCEKS,

    // PKCS12 file, e.g. p12/pfx
    PKCS12,

    // PKCS11 smart card or hardware security device
    PKCS11,

    // Domain Key Store
    DKS,

    // Windows key store of the current user
    Windows_MY,

    // Bouncy Castle Key Store
    BKS;

    companion object {
        /**
         * Convert string to key store type - supports both snake/kebab case and upper case
         */
        @JsonCreator
        @JvmStatic
        fun fromString(key: String?): KeyStoreType? =
            key?.let {
                try {
                    entries.first { type -> type.name.equals(it.replace("-", "_"), ignoreCase = true) }
                } catch (e: NoSuchElementException) {
                    throw Exception("unknown store type $it")
                }
            }
    }
}
