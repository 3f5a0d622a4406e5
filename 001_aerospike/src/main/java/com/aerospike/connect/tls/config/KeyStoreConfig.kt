/*
 * Holds the file settings for a key store or trust store read from JSON, and checks that their
 * combination fits the role the store plays. With the PEM type, a non-empty
 * certificate-chain-files list marks a key store and an empty one marks a trust store. Other types
 * need exactly one store file and a store password file, and they forbid chain files.
 * validateAsKeyStore and validateAsTrustStore throw Exception on the first rule broken. A caller
 * should run one of them before reading storeFile.
 */
package com.aerospike.connect.tls.config

import com.aerospike.connect.io.assertReadable
import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.File

// Used for both JKS Key Stores and PEM certificate chain.
data class KeyStoreConfig(
    @param:JsonProperty(value = "store-file", required = true)
    @param:JsonAlias("certificate-files")
    val storeFiles: List<File> = emptyList(),

    @param:JsonProperty("certificate-chain-files")
    val certChainFiles: List<File> = emptyList(),

    @param:JsonProperty("store-password-file")
    val storePasswordFile: File? = null,

    @param:JsonProperty("key-password-file")
    val keyPasswordFile: File? = null,

    @param:JsonProperty("store-type")
    val storeType: KeyStoreType = KeyStoreType.JKS,
) {
    /**
     * Takes the first entry lazily and caches it; with an empty list, the first access throws
     * IndexOutOfBoundsException, and any extra entries are silently ignored.
     */
    val storeFile: File by lazy {
        storeFiles[0]
    }

    /**
     * Spreads both lists and adds the optional password files; listOfNotNull drops a null password
     * file, so two store files, no chain and only a store password give three files.
     */
    fun getAllConfiguredFiles(): List<File> {
        return listOfNotNull(
            *storeFiles.toTypedArray(),
            *certChainFiles.toTypedArray(),
            storePasswordFile,
            keyPasswordFile,
        )
    }

    fun isAPemTrustStoreConfig(): Boolean {
        return storeType == KeyStoreType.PEM && certChainFiles.isEmpty()
    }

    fun isAPemKeyStoreConfig(): Boolean {
        return storeType == KeyStoreType.PEM && certChainFiles.isNotEmpty()
    }

    /**
     * For PEM the store password file is optional and only checked for readability when given,
     * while other types must name one.
     */
    fun validateAsKeyStore() {
        if (storeType == KeyStoreType.PEM) {
            validateCertChain() // requires cert chain
        } else {
            validateStorePasswordFilePresent() // requires password file
            validateCertChainEmpty() // forbids cert chain
        }

        validateKeyPasswordFile()
        // Applies to PEM key stores too, so a PEM key needs exactly one certificate-files entry.
        validateStoreFilesIsSingleEntry()
        validateStorePasswordFile()
    }

    /**
     * A PEM trust store accepts any number of readable certificate files but no password files.
     * Other types follow the key-store file rules.
     */
    fun validateAsTrustStore() {
        if (storeType == KeyStoreType.PEM) {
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

            // A non-PEM Trust Store requires exactly one store-file entry.
            validateStoreFilesIsSingleEntry()
        }

        // Runs on both branches, so a trust store never accepts chain files, which matches
        // isAPemTrustStoreConfig.
        validateCertChainEmpty() // forbids cert chain
    }

    private fun validateStorePasswordFilePresent() {
        if (storePasswordFile == null) {
            throw Exception("required field store-password-file missing")
        }
    }

    private fun validateStorePasswordFile() {
        if (storePasswordFile != null) {
            assertReadable(storePasswordFile, "cannot read store password file $storePasswordFile")
        }
    }

    private fun validateKeyPasswordFile() {
        if (keyPasswordFile != null) {
            assertReadable(keyPasswordFile, "cannot read key password file $keyPasswordFile")
        }
    }

    private fun validateStoreFilesIsSingleEntry() {
        // The size is checked before storeFile is read, so an empty list gives this message
        // instead of an index error.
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
