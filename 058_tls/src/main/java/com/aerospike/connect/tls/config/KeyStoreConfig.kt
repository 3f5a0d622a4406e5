/*
 * Holds key-store or trust-store settings bound from JSON and checks them before use. A PEM store
 * with certificate chain files counts as a key store, and one without them as a trust store.
 * validateAsKeyStore and validateAsTrustStore apply each role's rules and throw a plain Exception
 * at the first violation. storeFile takes only the first store entry, so run a validator first.
 */
package com.aerospike.connect.tls.config

import com.aerospike.connect.io.assertReadable
import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.File

data class KeyStoreConfig(
  @JsonProperty("store-file", required = true)
  @JsonAlias("certificate-files")
  val storeFiles: List<@JvmSuppressWildcards File> = listOf(),
  @JsonProperty("certificate-chain-files")
  val certChainFiles: List<@JvmSuppressWildcards File> = listOf(),
  @JsonProperty("store-password-file")
  val storePasswordFile: File? = null,
  @JsonProperty("key-password-file")
  val keyPasswordFile: File? = null,
  @JsonProperty("store-type")
  val storeType: KeyStoreType = KeyStoreType.JKS,
) {
  /**
   * Lazy and unchecked: throws IndexOutOfBoundsException when storeFiles is empty, and returns
   * only the first entry when there are several.
   */
  val storeFile: File by lazy {
    storeFiles[0]
  }

  fun isAPemTrustStoreConfig() = storeType == KeyStoreType.PEM
    && certChainFiles.isEmpty()

  fun isAPemKeyStoreConfig() = storeType == KeyStoreType.PEM
    && certChainFiles.isNotEmpty()

  /**
   * PEM key stores need a non-empty, readable chain but no store password file. Other types need a
   * store password file and no chain. Every type needs exactly one readable store file.
   */
  fun validateAsKeyStore() {
    if (storeType == KeyStoreType.PEM) {
      validateCertChain()
    } else {
      validateStorePasswordFilePresent()
      validateCertChainEmpty()
    }
    validateKeyPasswordFile()
    validateStoreFilesIsSingleEntry()
    validateStorePasswordFile()
  }

  fun validateAsTrustStore() {
    if (storeType == KeyStoreType.PEM) {
      // PEM trust stores may list several certificate files, for example two CA files, unlike the
      // single store file other types need.
      if (storeFiles.isEmpty()) {
        throw Exception("certificate-files empty")
      }
      storeFiles.forEach {
        assertReadable(it, "cannot read certificate-files entry $it")
      }
      if (storePasswordFile != null) {
        throw Exception("extra config store-password-file, does not apply to PEM Trust Store")
      }
      if (keyPasswordFile != null) {
        throw Exception("extra config key-password-file, does not apply to PEM Trust Store")
      }
    } else {
      validateStorePasswordFilePresent()
      validateStorePasswordFile()
      validateKeyPasswordFile()
      validateStoreFilesIsSingleEntry()
    }
    // Runs for every store type, so a trust store never carries chain files.
    validateCertChainEmpty()
  }

  private fun validateStorePasswordFilePresent() {
    if (storePasswordFile == null) {
      throw Exception("required field store-password-file missing")
    }
  }

  private fun validateStorePasswordFile() {
    storePasswordFile?.let {
      assertReadable(it, "cannot read store password file $it")
    }
  }

  private fun validateKeyPasswordFile() {
    keyPasswordFile?.let {
      assertReadable(it, "cannot read key password file $it")
    }
  }

  private fun validateStoreFilesIsSingleEntry() {
    if (storeFiles.size != 1) {
      throw Exception("store-file should be a single entry")
    }
    assertReadable(storeFile, "cannot read store-file $storeFile")
  }

  private fun validateCertChain() {
    if (certChainFiles.isEmpty()) {
      throw Exception("required certificate-chain-files empty")
    }
    certChainFiles.forEach {
      assertReadable(it, "cannot read certificate-chain-files entry $it")
    }
  }

  private fun validateCertChainEmpty() {
    if (certChainFiles.isNotEmpty()) {
      throw Exception("extra field certificate-chain-files, only valid for PEM store-type")
    }
  }
}
