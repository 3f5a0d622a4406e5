/*
 * Holds Aerospike login settings read from JSON and checks them before use. validate picks its
 * rules by authMode: in PKI mode, a username or password-file that is set only triggers a warning,
 * while every other mode requires both.
 */
package com.aerospike.connect.aerospike.config

import com.aerospike.client.policy.AuthMode
import com.aerospike.connect.io.assertReadable
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import java.io.File
import com.aerospike.connect.logging.KotlinLogging

data class AerospikeClientCredentialsConfig(
    val username: String? = null,
    @JsonProperty("password-file") val passwordFile: File? = null,
    val password: String? = null,
    @JsonProperty("auth-mode") @JsonDeserialize(
        using = AuthModeDeserializer::class
    ) val authMode: AuthMode = AuthMode.INTERNAL
) {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    fun validate() {
        if (authMode == AuthMode.PKI) {
            // The PKI branch never throws; stray settings are only logged.
            if (username != null) {
                log.warn {
                    "Aerospike credentials \"username\" config ignored in auth-mode=PKI"
                }
            }
            if (passwordFile != null) {
                log.warn {
                    "Aerospike credentials \"password-file\" config ignored in auth-mode=PKI"
                }
            }
        } else {
            // require throws IllegalArgumentException with this message when null, and smart-casts
            // passwordFile to non-null so the call below needs no null check.
            require(username != null) {
                "Aerospike username required in credentials"
            }
            require(passwordFile != null) {
                "Aerospike password-file required in credentials"
            }
            passwordFile.assertReadable("cannot read Aerospike credentials password-file $passwordFile")
        }
    }
}
