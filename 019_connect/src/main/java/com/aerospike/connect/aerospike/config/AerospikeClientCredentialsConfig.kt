/*
 * Binds the username, password file and authentication mode used to log in to Aerospike, where
 * authMode defaults to INTERNAL.
 */
package com.aerospike.connect.aerospike.config

import com.aerospike.client.policy.AuthMode
import com.aerospike.connect.io.assertReadable
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import java.io.File

data class AerospikeClientCredentialsConfig(
    @JsonProperty(required = true)
    val username: String,
    @JsonProperty(value = "password-file", required = true)
    val passwordFile: File,
    @JsonProperty("auth-mode")
    @JsonDeserialize(using = AuthModeDeserializer::class)
    val authMode: AuthMode = AuthMode.INTERNAL
) {
    fun validate() {
        // Only checks that the file can be read; getAerospikePolicy reads its contents later.
        assertReadable(passwordFile, "cannot read Aerospike credentials password file $passwordFile")
    }
}
