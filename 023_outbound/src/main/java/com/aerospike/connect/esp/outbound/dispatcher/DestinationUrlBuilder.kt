/*
 * Builds the outbound java.net.URL from a configured destination URL and the optional path and
 * query in the metadata. The base URL is always split and re-encoded first; a metadata path or
 * query is then resolved against it as a relative URI.
 */
package com.aerospike.connect.esp.outbound.dispatcher

import com.aerospike.connect.outbound.esp.EspOutboundMetadata

import jakarta.inject.Singleton

import java.net.MalformedURLException
import java.net.URI
import java.net.URL

@Singleton
class DestinationUrlBuilder {

    fun buildUrl(
        destinationUrl: String,
        metadata: EspOutboundMetadata
    ): URL {
        // With neither a path nor a query in the metadata, the encoded destination URL is used
        // unchanged.
        return if (metadata.path.isPresent || metadata.query.isPresent) {
            resolveUrl(
                destinationUrl, metadata.path.orElse(null), metadata.query.orElse(null)
            )
        } else encodeUrl(destinationUrl).toURL()
    }

    private fun resolveUrl(
        url: String, path: String?, query: String?
    ): URL {
        val baseUri = encodeUrl(url)
        val relativeUri = URI(null, null, path, query, null)

        // A base without a path is resolved from the root so the relative path is not dropped.
        val targetUri = if (baseUri.path.isNullOrEmpty() && path != null)
            baseUri.resolve("/").resolve(relativeUri)
        else baseUri.resolve(relativeUri)

        return try {
            targetUri.toURL()
        } catch (e: MalformedURLException) {
            // The wrapping exception keeps the original as its cause and names all three URIs.
            throw Exception(
                "invalid target-url=$targetUri resolved for relative-url=$relativeUri against base-url=$url", e
            )
        }
    }

    // Splits off the query so that the URI constructor percent-encodes it.
    private fun encodeUrl(url: String): URI {
        val urlParts = url.split("?", limit = 2)
        val baseUri = URI(urlParts[0])
        return if (urlParts.size > 1) {
            URI(
                baseUri.scheme,
                baseUri.userInfo,
                baseUri.host,
                baseUri.port,
                baseUri.path,
                urlParts[1],
                null
            )
        } else baseUri
    }
}
