/*
 * Bearer-token authentication. validate checks that the token file exists, is readable and is not
 * empty, and each payload call rereads it.
 */
package com.aerospike.connect.elasticsearch.outbound.config

import com.fasterxml.jackson.annotation.JsonProperty

import java.io.File

import org.apache.http.message.BasicHeader

data class ElasticsearchAuthenticationTypeToken(
    @JsonProperty("token-file")
    val tokenFile: File
) : ElasticsearchAuthenticationType {
    override fun validate() {
        require(tokenFile.exists() && tokenFile.canRead() && tokenFile.length() > 0) {
            "token-file $tokenFile should be a valid readable, non-empty file"
        }
    }

    override fun getAuthenticationPayload(): BasicHeader {
        // The trimmed first line follows "Bearer " in the Authorization header value.
        return BasicHeader("Authorization", "Bearer ${tokenFile.readLines().first().trim()}")
    }
}
