/*
 * Implements an SSLContextSpi that passes each engine call to the SSLContext currently held by a
 * DynamicContext. That holder starts with the context given to the constructor. It is also given a
 * factory that builds a client or server context from a TlsConfig through TlsContextLoader, picked
 * by isClientContext. No delegate is kept here: every override reads the private sslContext getter
 * again.
 */
package com.aerospike.connect.tls.reload

import com.aerospike.connect.tls.TlsContextLoader
import com.aerospike.connect.tls.config.TlsConfig
import mu.KotlinLogging
import java.security.SecureRandom
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLContextSpi
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLServerSocketFactory
import javax.net.ssl.SSLSessionContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager

class DynamicSSLContextSpi(
    private val tlsConfig: TlsConfig,
    sslContext: SSLContext,
    private val tlsContextLoader: TlsContextLoader,
    private val isClientContext: Boolean,
) : SSLContextSpi() {
    /**
     * This initializer sees the constructor parameter sslContext, not the getter property declared
     * below, so the holder starts with the context that was passed in.
     */
    private val dynamicSSLContext: DynamicContext<SSLContext> =
        object : DynamicContext<SSLContext>(tlsConfig, sslContext) {
            // The branch is fixed per instance; for example, isClientContext = true always builds
            // through createClientSSLContext.
            override fun createContext(tlsConfig: TlsConfig): SSLContext {
                return if (isClientContext) {
                    log.trace { "creating new client SSLContext" }
                    tlsContextLoader.createClientSSLContext(tlsConfig)
                } else {
                    log.trace { "creating new server SSLContext" }
                    tlsContextLoader.createServerSSLContext(tlsConfig)
                }
            }
        }

    /**
     * Initializes whichever context the holder returns at the moment of this call.
     */
    override fun engineInit(km: Array<out KeyManager>?, tm: Array<out TrustManager>?, sr: SecureRandom?) {
        log.trace { "engineInit($km, $tm, $sr)" }
        sslContext.init(km, tm, sr)
    }

    override fun engineGetSocketFactory(): SSLSocketFactory {
        log.trace { "engineGetSocketFactory()" }
        return sslContext.socketFactory
    }

    override fun engineGetServerSocketFactory(): SSLServerSocketFactory {
        log.trace { "engineGetServerSocketFactory()" }
        return sslContext.serverSocketFactory
    }

    override fun engineCreateSSLEngine(): SSLEngine {
        log.trace { "engineCreateSSLEngine()" }
        return sslContext.createSSLEngine()
    }

    override fun engineCreateSSLEngine(host: String?, port: Int): SSLEngine {
        log.trace { "createSSLEngine($host, $port)" }
        return sslContext.createSSLEngine(host, port)
    }

    override fun engineGetServerSessionContext(): SSLSessionContext {
        log.trace { "engineGetServerSessionContext()" }
        return sslContext.serverSessionContext
    }

    override fun engineGetClientSessionContext(): SSLSessionContext {
        log.trace { "engineGetClientSessionContext()" }
        return sslContext.clientSessionContext
    }

    /**
     * Asks the holder on each read, so two engine calls may reach different SSLContext objects if
     * it returns a different one.
     */
    private val sslContext: SSLContext
        get() = dynamicSSLContext.getSslContext()

    companion object {
        // The anonymous holder's trace messages also use this logger.
        private val log = KotlinLogging.logger {}
    }
}
