/*
 * Builds the header pairs for an outbound request from Jackson-bound settings. Record-key headers
 * come first, taken from the digest, namespace and set. Content-Type follows, then the configured
 * extra headers. Because the extra headers are appended after the built-in ones, a configured
 * Content-Type shows up as a second pair in the returned array rather than replacing the first.
 */
package com.aerospike.connect.esp.outbound.config

import com.aerospike.connect.data.Key
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Base64

data class EspOutboundDestinationHeadersConfig(
  @Deprecated("use sendMetadata")
  @JsonProperty("send-digest-header")
  val sendDigestHeader: Boolean = false,
  @JsonProperty("send-metadata")
  val sendMetadata: Boolean = false,
  @JsonProperty("authority-header-omit-default-port")
  val authorityHeaderOmitDefaultPort: Boolean = false,
  @JsonProperty("additional-headers")
  val additionalHeaders: Map<String, String> = mapOf()
) {
  companion object {
    const val AEROSPIKE_KEY_DIGEST_HEADER_KEY = "aerospike-digest"
    const val AEROSPIKE_KEY_NAMESPACE_HEADER_KEY = "aerospike-namespace"
    const val AEROSPIKE_KEY_SET_HEADER_KEY = "aerospike-set"
  }

  /**
   * Converted once per instance, so each call only copies pairs; their order follows the map's
   * iteration order.
   */
  private val additionalHeaderArray = additionalHeaders.map { it.key to it.value }.toTypedArray()

  /**
   * A null key adds no key headers at all, even with sendMetadata set, so only Content-Type and
   * the extra headers are returned.
   */
  fun getHeaders(key: Key?, mediaType: String): Array<Pair<String, String>> {
    val headers = mutableListOf<Pair<String, String>>()

    // Add key headers; the deprecated sendDigestHeader still enables the digest header.
    if (key != null && (sendDigestHeader || sendMetadata)) {
      val encoded = Base64.getEncoder().encodeToString(key.digest)
      headers.add(AEROSPIKE_KEY_DIGEST_HEADER_KEY to encoded)
      if (sendMetadata) {
        headers.add(AEROSPIKE_KEY_NAMESPACE_HEADER_KEY to key.namespace)
        // A null or blank set is skipped, and the !! below is reached only after this check has
        // seen a non-null set.
        if (key.set?.isNotBlank() == true) {
          headers.add(AEROSPIKE_KEY_SET_HEADER_KEY to key.set!!)
        }
      }
    }

    // Add content type.
    headers.add("Content-Type" to mediaType)

    // Add headers from config.
    headers.addAll(additionalHeaderArray)

    return headers.toTypedArray()
  }

  /**
   * Returns only the configured headers, with no key headers or Content-Type, as a copy so callers
   * can change it without affecting later calls.
   */
  fun getHeaders(): Array<Pair<String, String>> {
    return additionalHeaderArray.clone();
  }
}
