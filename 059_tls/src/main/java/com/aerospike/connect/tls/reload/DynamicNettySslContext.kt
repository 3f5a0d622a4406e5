package com.aerospike.connect.tls.reload

import com.aerospike.connect.tls.config.TlsConfig
import com.aerospike.shaded.io.netty.buffer.ByteBufAllocator
import com.aerospike.shaded.io.netty.handler.ssl.ApplicationProtocolNegotiator
import com.aerospike.shaded.io.netty.handler.ssl.SslContext
import mu.KLogger
import mu.KotlinLogging
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSessionContext

/**
 * Wrapper for netty [SslContext] that delegates to a context which is reloaded when the
 * configured certificate files change.
 *
 * @property tlsConfig The [TlsConfig] to use.
 * @param sslContext The [SslContext] to use.
 */
abstract class DynamicNettySslContext(
    protected val tlsConfig: TlsConfig,
    sslContext: SslContext
) : SslContext() {

    /**
     * The initial context comes from the constructor; createNettyContext is called only on
     * reloads, through this object.
     */
    private val dynamicSslContext = object : DynamicContext<SslContext>(tlsConfig, sslContext) {
        override fun createContext(tlsConfig: TlsConfig): SslContext {
            return createNettyContext(tlsConfig)
        }
    }

    /**
     * Returns a [SslContext] based on [tlsConfig].
     */
    abstract fun createNettyContext(tlsConfig: TlsConfig): SslContext

    /**
     * Gets the current [SslContext] of [dynamicSslContext].
     */
    private val sslContext: SslContext
        get() = dynamicSslContext.sslContext

    /**
     * Returns true if the context is used for client.
     */
    override fun isClient(): Boolean {
        log.trace(DynamicNettySslContextIsClientClosure)
        // Every override reads the current context on each call, so it follows reloads, and throws
        // the recorded exception if the last reload failed.
        return sslContext.isClient
    }

    /**
     * Returns the cipher suites of the current ssl context.
     */
    @Suppress("DEPRECATION")
    override fun cipherSuites(): MutableList<String> {
        log.trace(DynamicNettySslContextCipherSuitesClosure)
        return sslContext.cipherSuites()
    }

    /**
     * Returns the session cache size of the current ssl context.
     */
    override fun sessionCacheSize(): Long {
        log.trace(DynamicNettySslContextSessionCacheSizeClosure)
        // Values can differ between calls when a reload swaps in a context built with different
        // settings.
        return sslContext.sessionCacheSize()
    }

    /**
     * Returns the session timeout of the current ssl context.
     */
    override fun sessionTimeout(): Long {
        log.trace(DynamicNettySslContextSessionTimeoutClosure)
        return sslContext.sessionTimeout()
    }

    /**
     * Returns the [ApplicationProtocolNegotiator] used by this context.
     */
    override fun applicationProtocolNegotiator(): ApplicationProtocolNegotiator {
        log.trace(DynamicNettySslContextApplicationProtocolNegotiatorClosure)
        return sslContext.applicationProtocolNegotiator()
    }

    /**
     * Creates a new [SSLEngine] from the current ssl context using [alloc].
     */
    override fun newEngine(alloc: ByteBufAllocator?): SSLEngine {
        log.trace { "newEngine($alloc)" }
        // Each engine comes from whichever context is current at this call, so connections opened
        // after a reload use the reloaded certificates.
        return sslContext.newEngine(alloc)
    }

    /**
     * Creates a new [SSLEngine] from the current ssl context using [alloc] for the given peer.
     */
    override fun newEngine(alloc: ByteBufAllocator?, peerHost: String?, peerPort: Int): SSLEngine {
        log.trace { "newEngine($alloc, $peerHost, $peerPort)" }
        return sslContext.newEngine(alloc, peerHost, peerPort)
    }

    /**
     * Returns the [SSLSessionContext] of the current ssl context.
     */
    override fun sessionContext(): SSLSessionContext {
        log.trace(DynamicNettySslContextSessionContextClosure)
        return sslContext.sessionContext()
    }

    companion object {
        private val log: KLogger = KotlinLogging.logger(DynamicNettySslContextCompanionLogClosure)
    }
}
