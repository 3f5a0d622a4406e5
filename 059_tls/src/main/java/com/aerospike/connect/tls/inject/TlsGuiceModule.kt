/*
 * Chooses a PEM parser implementation by probing the classpath when Guice configures this module,
 * and binds it as the single PemParser instance. BouncyCastle wins when both of its required
 * classes load; otherwise the shaded Netty SslContextBuilder must be present, or configuration
 * fails.
 */
package com.aerospike.connect.tls.inject

import com.aerospike.connect.tls.pem.PemParser
import com.google.inject.AbstractModule
import mu.KotlinLogging

class TlsGuiceModule : AbstractModule() {

    override fun configure() {
        val className =
            if (useBouncyCastle() && tryToLoadClass("com.aerospike.connect.tls.pem.BouncyCastlePemParser")) {
                log.debug { "Loading BouncyCastlePemParser and importing to Guice" }
                "com.aerospike.connect.tls.pem.BouncyCastlePemParser"
            } else if (useNetty() && tryToLoadClass("com.aerospike.connect.tls.pem.NettyPemParser")) {
                log.debug { "Loading NettyPemParser and importing to Guice" }
                "com.aerospike.connect.tls.pem.NettyPemParser"
            } else {
                throw Exception("No implementation for ${PemParser::class.java} found")
            }

        // The chosen class needs a no-argument constructor; any reflective failure propagates out
        // of configure.
        val pemParser = loadClass(className).getDeclaredConstructor().newInstance() as PemParser
        bind(PemParser::class.java).toInstance(pemParser)
    }

    private fun loadClass(className: String): Class<*> = Class.forName(className)

    private fun useNetty(): Boolean {
        val available = tryToLoadClass("com.aerospike.shaded.io.netty.handler.ssl.SslContextBuilder")
        log.debug { "Netty Availability=$available" }
        return available
    }

    private fun useBouncyCastle(): Boolean {
        val available1 = tryToLoadClass("org.bouncycastle.jce.provider.BouncyCastleProvider")
        val available2 = tryToLoadClass("org.bouncycastle.openssl.PEMParser")
        log.debug { "BouncyCastle Provider=$available1, PKIX=$available2" }
        return available1 && available2
    }

    private fun tryToLoadClass(className: String): Boolean =
        try {
            loadClass(className)
            true
        } catch (t: Throwable) {
            log.debug(t) { "Failed to load class $className" }
            false
        }

    companion object {
        private val log = KotlinLogging.logger { }
    }
}
