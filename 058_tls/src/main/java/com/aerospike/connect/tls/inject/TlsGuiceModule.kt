/*
 * Picks a PemParser implementation while Guice configures the module, by checking which library
 * classes can be loaded. BouncyCastle is chosen when both its provider and its PEM parser classes
 * load; otherwise Netty is chosen if its SslContextBuilder loads. The chosen class is loaded by
 * name, created through its no-argument constructor and bound as one shared instance. When neither
 * library loads, configure throws.
 */
package com.aerospike.connect.tls.inject

import com.aerospike.connect.tls.PemParser
import com.google.inject.AbstractModule
import mu.KotlinLogging

class TlsGuiceModule : AbstractModule() {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    override fun configure() {
        val pemParserClassName: String

        // The order sets the preference: when both libraries are present, BouncyCastle wins.
        if (useBouncyCastle()) {
            log.info { "Using BouncyCastle PemParser" }
            pemParserClassName = "com.aerospike.connect.tls.BouncyCastlePemParser"
        } else if (useNetty()) {
            log.info { "Using Netty PemParser" }
            pemParserClassName = "com.aerospike.connect.tls.NettyPemParser"
        } else {
            throw Exception("No implementation for ${PemParser::class.java} found")
        }

        val pemParserClass = loadClass(pemParserClassName)
        // The chosen class needs a no-argument constructor, or this reflective call throws.
        val pemParserImplementation = pemParserClass.getDeclaredConstructor().newInstance() as PemParser

        bind(PemParser::class.java).toInstance(pemParserImplementation)
    }

    private fun loadClass(className: String): Class<*> {
        return Class.forName(className)
    }

    private fun useNetty(): Boolean {
        val netty = tryToLoadClass("io.netty.handler.ssl.SslContextBuilder")
        log.debug { "Netty Availability=$netty" }

        return netty
    }

    private fun useBouncyCastle(): Boolean {
        val providerAvailable = tryToLoadClass("org.bouncycastle.jce.provider.BouncyCastleProvider")
        val pkixAvailable = tryToLoadClass("org.bouncycastle.openssl.PEMParser")
        log.debug { "Bouncy Castle Availability - provider=$providerAvailable, pkix=$pkixAvailable" }

        // Both classes must load; if either one is missing, this returns false.
        return providerAvailable && pkixAvailable
    }

    private fun tryToLoadClass(className: String): Boolean {
        var successful = true

        try {
            loadClass(className)
        } catch (e: Exception) {
            log.debug(e) { "Failed to load class $className" }
            successful = false
        }

        return successful
    }
}
