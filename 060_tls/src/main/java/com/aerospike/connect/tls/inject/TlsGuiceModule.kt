/*
 * Chooses a PemParser implementation when the injector is configured, by probing the classpath.
 * BouncyCastle wins when both its provider and PEM parser classes load; otherwise Netty is used
 * when its SslContextBuilder loads; otherwise configuration fails. The chosen class is loaded by
 * name, built with its no-arg constructor and bound as the one PemParser instance.
 */
package com.aerospike.connect.tls.inject

import com.aerospike.connect.tls.pem.PemParser
import com.google.inject.AbstractModule
import mu.KotlinLogging

class TlsGuiceModule : AbstractModule() {

    @Suppress("UnstableApiUsage")
    override fun configure() {
        val pemParserClass: String

        if (useBouncyCastle()) {
            log.debug { "Using BouncyCastle PemParser" }
            pemParserClass = "com.aerospike.connect.tls.pem.BouncyCastlePemParser"
        } else if (useNetty()) {
            log.debug { "Using Netty PemParser" }
            pemParserClass = "com.aerospike.connect.tls.pem.NettyPemParser"
        } else {
            throw Exception("No implementation for ${PemParser::class.java} found")
        }

        // The implementation is named by a string rather than referenced directly; the cast below
        // throws ClassCastException if the loaded class does not implement PemParser.
        val o = loadClass(className = pemParserClass).getDeclaredConstructor().newInstance()
        val pemParser = o as PemParser
        bind(PemParser::class.java).toInstance(pemParser)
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
        // Both classes must load; if only one does, selection falls through to the Netty check.
        return providerAvailable && pkixAvailable
    }

    private fun tryToLoadClass(className: String): Boolean {
        // A missing class raises ClassNotFoundException, which is an Exception, so it is logged at
        // debug level and gives false.
        return try {
            loadClass(className)
            true
        } catch (e: Exception) {
            log.debug(e) { "Failed to load class $className" }
            false
        }
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
