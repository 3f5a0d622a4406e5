/*
 * Picks a PemParser implementation during injector setup by probing the classpath. BouncyCastle is
 * preferred when its provider class, its PEM parser class and its own implementation class all
 * load. Otherwise Netty is used when SslContextBuilder and its implementation class load. The
 * chosen class is created reflectively through its no-argument constructor and bound as one
 * instance, so every injection of PemParser shares it.
 */
package com.aerospike.connect.tls.inject

import com.aerospike.connect.logging.KLogger
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.tls.pem.PemParser
import com.google.inject.AbstractModule

class TlsGuiceModule : AbstractModule() {
    companion object {
        private val log: KLogger = KotlinLogging.logger {}
    }

    override fun configure() {
        val bouncyCastlePemParserClass = "com.aerospike.connect.tls.pem.BouncyCastlePemParser"
        val nettyPemParserClass = "com.aerospike.connect.tls.pem.NettyPemParser"

        // The branch order sets the preference; if neither library is present, configure throws
        // and the injector cannot be built.
        val pemParserClass = when {
            useBouncyCastle() && tryToLoadClass(bouncyCastlePemParserClass) -> {
                log.debug { "Using BouncyCastle PemParser" }
                bouncyCastlePemParserClass
            }

            useNetty() && tryToLoadClass(nettyPemParserClass) -> {
                log.debug { "Using Netty PemParser" }
                nettyPemParserClass
            }

            else -> throw Exception("No implementation for ${PemParser::class.java} found")
        }

        bind(PemParser::class.java).toInstance(
            loadClass(pemParserClass).getDeclaredConstructor().newInstance() as PemParser
        )
    }

    private fun loadClass(className: String): Class<*> = Class.forName(className)

    private fun useNetty(): Boolean {
        val useNetty = tryToLoadClass("io.netty.handler.ssl.SslContextBuilder")
        log.debug { "Netty Availability=${useNetty}" }

        return useNetty
    }

    private fun useBouncyCastle(): Boolean {
        val providerAvailable = tryToLoadClass("org.bouncycastle.jce.provider.BouncyCastleProvider")
        val pkixAvailable = tryToLoadClass("org.bouncycastle.openssl.PEMParser")
        log.debug { "Bouncy Castle Availability - provider=${providerAvailable}, pkix=${pkixAvailable}" }

        return providerAvailable && pkixAvailable
    }

    /**
     * Any Throwable from Class.forName, such as ClassNotFoundException, counts as unavailable and
     * is only logged at debug level.
     */
    private fun tryToLoadClass(className: String): Boolean =
        runCatching { loadClass(className) }
            .onFailure { log.debug(it) { "Failed to load class $className" } }
            .isSuccess
}
