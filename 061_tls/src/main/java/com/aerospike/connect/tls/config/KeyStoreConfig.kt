/*
 * Holds one key store's settings, bound by Jackson from kebab-case keys. The store type defaults
 * to JKS; validate checks that each given file is readable.
 */
package com.aerospike.connect.tls.config

import com.aerospike.connect.io.assertReadable
import com.fasterxml.jackson.annotation.JsonProperty

import java.io.File

data class KeyStoreConfig(
    @JsonProperty(value = "store-file", required = true)
    val storeFile: File,

    @JsonProperty(value = "store-password-file", required = true)
    val storePasswordFile: File,

    @JsonProperty("key-password-file")
    val keyPasswordFile: File? = null,

    @JsonProperty("store-type")
    val storeType: KeyStoreType = KeyStoreType.JKS,
) {
    fun validate() {
        storeFile.assertReadable("cannot read store file $storeFile")
        storePasswordFile.assertReadable("cannot read store password file $storePasswordFile")
        // Checked only when set, because key loading falls back to the store password file.
        keyPasswordFile?.assertReadable("cannot read key password file $keyPasswordFile")
    }
}
