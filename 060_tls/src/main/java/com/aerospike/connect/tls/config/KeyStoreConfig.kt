package com.aerospike.connect.tls.config

import com.aerospike.connect.io.assertReadable
import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.File

/**
 * One class serves both key and trust stores. Which fields are required depends on whether
 * validateAsKeyStore or validateAsTrustStore is called.
 */
data class KeyStoreConfig(

    @JsonProperty(value = "store-file", required = true)
    @JsonAlias("certificate-files")
    val storeFiles: List<File> = emptyList(),  // file(s) containing certificate(s).

    @JsonProperty("certificate-chain-files")
    val certChainFiles: List<File> = emptyList(),

    @JsonProperty("store-password-file")
    val storePasswordFile: File? = null,

    @JsonProperty("key-password-file")
    val keyPasswordFile: File? = null,

    @JsonProperty("store-type")
    val storeType: KeyStoreType = KeyStoreType.JKS
) {

    /**
     * Throws IndexOutOfBoundsException when storeFiles is empty, so read it only after
     * validateStoreFilesIsSingleEntry has checked the size. The first value read is cached.
     */
    val storeFile by lazy {
        storeFiles[0]
    }

    /**
     * Store files come first, then chain files, then the password files. Absent password files are
     * dropped.
     */
    fun getAllConfiguredFiles() =

        listOfNotNull(
            *storeFiles.toTypedArray(),
            *certChainFiles.toTypedArray(),
            storePasswordFile,
            keyPasswordFile)

    /**
     * PEM with no chain files counts as a trust store, and PEM with chain files as a key store, so
     * the two checks never both hold.
     */
    fun isAPemTrustStoreConfig() = storeType == KeyStoreType.PEM && certChainFiles.isEmpty()

    fun isAPemKeyStoreConfig() = storeType == KeyStoreType.PEM && certChainFiles.isNotEmpty()

    // Validate this as a Key Store.
    fun validateAsKeyStore() {

        // If storeType == PEM, looks like a PEM Trust Store + additional field certificate-chain-files
        // meaning it is both a Key and Trust store.
        if (storeType == KeyStoreType.PEM) {

            // certChainFiles is required.
            validateCertChain()

        } else {

            // store-password-file required.
            validateStorePasswordFilePresent()

            // certChainFiles not allowed
            validateCertChainEmpty()
        }

        // key-password-file is optional and applicable to both PEM and non-PEM scenarios.
        validateKeyPasswordFile()

        // store-files should be a single entry
        validateStoreFilesIsSingleEntry()

        // store-password-file optional and applicable to both PEM and non-PEM scenarios.
        validateStorePasswordFile()
    }

    // Validate this as a Trust Store.
    fun validateAsTrustStore() {

        // If storeType == PEM, store-files holds the list of certificate-files.
        if (storeType == KeyStoreType.PEM) {

            // certificate-files entries required.
            if (storeFiles.isEmpty()) {
                throw Exception("certificate-files empty")
            }

            // A PEM trust store accepts any non-empty number of certificate files, unlike the
            // single store-file required elsewhere.
            storeFiles.forEach {
                assertReadable(it, "cannot read certificate-files entry $it")
            }

            // store-password-file not allowed
            if (storePasswordFile != null) {
                throw Exception("extra config store-password-file, does not apply to PEM Trust Store")
            }

            // key-password-file not allowed.
            if (keyPasswordFile != null) {
                throw Exception("extra config key-password-file, does not apply to PEM Trust Store")
            }

        } else {

            // store-password-file required.
            validateStorePasswordFilePresent()

            // store-password-file must be readable.
            validateStorePasswordFile()

            // key-password-file is optional and applicable to both PEM and non-PEM scenarios.
            validateKeyPasswordFile()

            // store-files should be a single entry.
            validateStoreFilesIsSingleEntry()
        }

        // certChainFiles not allowed.
        validateCertChainEmpty()
    }

    private fun validateStorePasswordFilePresent() {
        if (storePasswordFile == null) {
            throw Exception("required field store-password-file missing")
        }
    }
    /**
     * Checks readability only. Presence is enforced separately by
     * validateStorePasswordFilePresent, so an absent file passes here.
     */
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
    /**
     * The size check must come before storeFile is read, since storeFile indexes element 0.
     */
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
            // extra field certificate-chain-files
            throw Exception("extra field certificate-chain-files, only valid for PEM store-type")
        }
    }
}
