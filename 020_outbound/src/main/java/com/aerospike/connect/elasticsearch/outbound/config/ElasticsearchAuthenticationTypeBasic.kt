/*
 * Basic authentication from a username and a password file. validate rejects a blank username or
 * an unusable file, and getAuthenticationPayload wraps the credentials in a fresh provider.
 */
package com.aerospike.connect.elasticsearch.outbound.config

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.File

import org.apache.http.auth.AuthScope
import org.apache.http.auth.UsernamePasswordCredentials
import org.apache.http.impl.client.BasicCredentialsProvider

data class ElasticsearchAuthenticationTypeBasic(
    private val username: String,
    @JsonProperty("password-file")
    private val passwordFile: File
) : ElasticsearchAuthenticationType {
    override fun validate() {
        require(username.isNotBlank()) {
            "username cannot be blank for basic auth"
        }

        require(passwordFile.exists() && passwordFile.canRead() && passwordFile.length() > 0) {
            "password-file $passwordFile should be a valid readable, non-empty file"
        }
    }

    override fun getAuthenticationPayload(): BasicCredentialsProvider {
        val credentialsProvider = BasicCredentialsProvider()
        credentialsProvider.setCredentials(
            AuthScope.ANY,
            UsernamePasswordCredentials(username, passwordFile.readLines().first())
        )

        return credentialsProvider
    }
}
