package com.aerospike.connect.tls.config

import com.fasterxml.jackson.annotation.JsonCreator

enum class KeyStoreType {
  // JKS file based
  JKS,
  // JCEKS file based
  JCEKS,
  // PKCS12 file based
  PKCS12,
  PKCS11,
  // DKS file based
  DKS,
  Windows_MY,
  // Bouncy Castle KeyStore
  BKS,
  // PEM key and certificate in files
  PEM,
  ;

  companion object {
    @JvmStatic
    @JsonCreator
    fun fromString(key: String?): KeyStoreType? {
      if (key == null) return null
      return try {
        // Locale-independent, case-insensitive match so names like "windows-my" resolve in every default locale
        entries.first { it.name.equals(key.replace("-", "_"), ignoreCase = true) }
      } catch (ex: NoSuchElementException) {
        throw Exception("unknown store type $key")
      }
    }
  }
}
