/*
 * Api-key authentication that holds only file paths. validate checks both files, and
 * getAuthenticationPayload reads them again on each call to build the Authorization header.
 */
package com.aerospike.connect.elasticsearch.outbound.config

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.File
import java.util.Base64

import org.apache.http.message.BasicHeader

data class ElasticsearchAuthenticationTypeApiKey(
    @JsonProperty("api-key-id-file")
    val apiKeyIdFile: File,
    @JsonProperty("api-key-secret-file")
    val apiKeySecretFile: File
) : ElasticsearchAuthenticationType {
    override fun validate() {
        require(apiKeyIdFile.exists() && apiKeyIdFile.canRead() && apiKeyIdFile.length() > 0) {
            "api-key-id-file $apiKeyIdFile should be a valid readable, non-empty file"
        }

        require(apiKeySecretFile.exists() && apiKeySecretFile.canRead() && apiKeySecretFile.length() > 0) {
            "api-key-secret-file $apiKeySecretFile should be a valid readable non-empty file"
        }
    }

    override fun getAuthenticationPayload(): BasicHeader {
        // Only the trimmed first line is used, so later lines are ignored. A file holding just a
        // newline passes validate but yields an empty id.
        val apiKeyId = apiKeyIdFile.readLines().first().trim()
        val apiKeySecret = apiKeySecretFile.readLines().first().trim()
        // Id and secret are joined with a colon before Base64 encoding, so id abc with secret xyz
        // encodes the text abc:xyz.
        val apiKeyAuth = Base64.getEncoder().encodeToString("$apiKeyId:$apiKeySecret".encodeToByteArray())

        return BasicHeader("Authorization", "ApiKey $apiKeyAuth")
    }
}
