/*
 * Holds a JMS username and the path of a required password file; validate only checks that this
 * file is readable.
 */
package com.aerospike.connect.jms.config

import com.aerospike.connect.io.assertReadable
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.File

data class JmsCredentials(
    @JsonProperty(required = true) val username: String,
    @JsonProperty("password-file", required = true) val passwordFile: File
) {
    fun validate() {
        passwordFile.assertReadable("cannot read JMS password file $passwordFile")
    }
}
