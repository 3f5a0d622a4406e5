package com.aerospike.connect.esp.outbound.dispatcher

import com.aerospike.connect.outbound.esp.EspOutboundMetadata

import java.net.MalformedURLException
import java.net.URI
import java.net.URL

import javax.inject.Singleton

@Singleton
class DestinationUrlBuilder {
    fun buildUrl(destinationUrl: String, metadata: EspOutboundMetadata): URL {
        // Check if user set a custom path or query
        return if (metadata.path.isPresent || metadata.query.isPresent) {
            // If so, resolve the custom path and query against the base destination URL
            resolveUrl(
                destinationUrl, metadata.path.orElse(null), metadata.query.orElse(null)
            )
        } else { // Otherwise, encode the path and query of the base destination URL
            encodeUrl(destinationUrl).toURL()
        }
    }

    private fun resolveUrl(
        destinationUrl: String, path: String?, query: String?,
    ): URL {
        val baseUri = encodeUrl(destinationUrl)
        val uriForm = URI(null, null, path, query, null)
        // A base URL without a path gets the custom path resolved against its root
        val targetUri = if (baseUri.path.isNullOrEmpty() && path != null) {
            baseUri.resolve("/").resolve(uriForm)
        } else {
            baseUri.resolve(uriForm)
        }
        try {
            return targetUri.toURL()
        } catch (e: MalformedURLException) {
            throw Exception(
                "invalid target-url=$targetUri resolved for relative-url=$uriForm against base-url=$destinationUrl",
                e
            )
        }
    }

    private fun encodeUrl(destinationUrl: String): URI {
        // Split destination URL at the first '?' so the path and query are
        // quoted by the multi-argument URI constructor (spaces become %20)
        val urlParts = destinationUrl.split("?", limit = 2)
        val baseUri = URI(urlParts[0])
        return if (urlParts.size > 1) {
            URI(
                baseUri.scheme, baseUri.userInfo,
                baseUri.host, baseUri.port, baseUri.path, urlParts[1], null
            )
        } else {
            // Without a '?', the URL is used exactly as parsed.
            baseUri
        }
    }

}
