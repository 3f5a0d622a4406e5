package com.aerospike.connect.inbound.aerospike.config

import com.aerospike.client.policy.AuthMode
import com.aerospike.connect.io.assertReadable
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import java.io.File

/**
 * Configuration of Aerospike client credentials.
 *
 * @property username Aerospike cluster username.
 * @property passwordFile The file path from which the password should be read.
 * @property authMode The method of authentication.
 */
data class AerospikeClientCredentialsConfig(
    @JsonProperty(required = true) val username: String,
    @JsonProperty("password-file", required = true) val passwordFile: File,
    @JsonProperty("auth-mode")
    @JsonDeserialize(using = AuthModeDeserializer::class)
    val authMode: AuthMode = AuthMode.INTERNAL
) {
    /**
     * Checks the password file up front, so a missing or unreadable file fails at validation
     * rather than when the client policy is built.
     */
    fun validate() {
        assertReadable(passwordFile, "cannot read Aerospike credentials password file $passwordFile")
    }
}
