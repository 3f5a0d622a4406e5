package com.aerospike.connect.esp.outbound.config

import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Base64

/**
 * Defines headers that will be added to requests sent to the listener.
 *
 * @property sendDigestHeader If `true`, the record key digest in base64 will be sent using
 *                            `aerospike-digest` HTTP header.
 * @property authorityHeaderOmitDefaultPort If `true`, in authority pseudo-header the port number
 *                                          is always omitted. The default value is `false` so that
 *                                          the authority pseudo-header format is
 *                                          `\<host\>:\<port\>`. By enabling this setting the
 *                                          authority pseudo-header format becomes `\<host\>`.
 * @property additionalHeaders A map of key-value uses OTHER than `aerospike-digest` and
 *                             `Content-Type` that specifies any additional headers that should be
 *                             sent with requests. Default is `{}`.
 */
data class EspOutboundDestinationHeadersConfig(
    @JsonProperty("send-digest-header") val sendDigestHeader: Boolean = false,
    @JsonProperty("authority-header-omit-default-port")
    val authorityHeaderOmitDefaultPort: Boolean = false,
    @JsonProperty("additional-headers") val additionalHeaders: Map<String, String> = emptyMap()
) {
    /**
     * Built once at construction, in the map's iteration order, so each request reuses it instead
     * of converting the map again.
     */
    private val additionalHeaderArray = additionalHeaders
        .map { (k, v) -> k to v }
        .toTypedArray()

    /**
     * Returns a copy so callers cannot reorder or replace entries in the shared array.
     */
    val headers: Array<Pair<String, String>> get() = additionalHeaderArray.clone()

    /**
     * Headers are returned in a fixed order: the digest header if enabled, then Content-Type, then
     * the additional headers. Duplicate names are not removed.
     */
    fun getHeaders(route: ByteArray, mediaType: String): Array<Pair<String, String>> {
        val headers = ArrayList<Pair<String, String>>()

        if (sendDigestHeader) {
            // Standard padded base64, so a 20-byte input becomes 28 characters.
            headers.add(
                AEROSPIKE_KEY_DIGEST_HEADER_KEY to
                    Base64.getEncoder().encodeToString(route)
            )
        }

        headers.add("Content-Type" to mediaType)

        headers.addAll(additionalHeaderArray)

        return headers.toTypedArray()
    }

    companion object {
        const val AEROSPIKE_KEY_DIGEST_HEADER_KEY = "aerospike-digest"
    }
}
