/*
 * Acts as a Netty SslContext whose every method forwards to the current context held by an inner
 * DynamicContext. This lets new engines pick up reloaded certificates without replacing this
 * object. Subclasses supply createNettyContext, which rebuilds the context from the TLS config on
 * each file change. When the last reload failed, each forwarded call throws that failure instead.
 */
package com.aerospike.connect.tls.reload

import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.tls.config.TlsConfig
import io.netty.buffer.ByteBufAllocator
import io.netty.handler.ssl.ApplicationProtocolNegotiator
import io.netty.handler.ssl.SslContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSessionContext

abstract class DynamicNettySslContext(
    protected val tlsConfig: TlsConfig,
    sslContext: SslContext,
) : SslContext() {
    /**
     * The anonymous subclass bridges DynamicContext's createContext to this class's abstract
     * createNettyContext. It starts watching files as soon as this object is built.
     */
    private val dynamicSslContext = object : DynamicContext<SslContext>(
        tlsConfig = tlsConfig,
        sslContext = sslContext,
    ) {
        override fun createContext(tlsConfig: TlsConfig): SslContext =
            this@DynamicNettySslContext.createNettyContext(tlsConfig)
    }

    abstract fun createNettyContext(tlsConfig: TlsConfig): SslContext

    override fun isClient(): Boolean {
        log.trace { "isClient()" }
        return getSslContext().isClient
    }

    override fun cipherSuites(): MutableList<String> {
        log.trace { "cipherSuites()" }
        return getSslContext().cipherSuites()
    }

    override fun sessionCacheSize(): Long {
        log.trace { "sessionCacheSize()" }
        return getSslContext().sessionCacheSize()
    }

    override fun sessionTimeout(): Long {
        log.trace { "sessionTimeout()" }
        return getSslContext().sessionTimeout()
    }

    override fun applicationProtocolNegotiator(): ApplicationProtocolNegotiator {
        log.trace { "applicationProtocolNegotiator()" }
        return getSslContext().applicationProtocolNegotiator()
    }

    override fun newEngine(alloc: ByteBufAllocator?): SSLEngine {
        log.trace { "newEngine($alloc)" }
        // Each engine comes from the context that is current at this call, so engines made earlier
        // keep the certificates they were created with.
        val engine = getSslContext().newEngine(alloc)
        return engine
    }

    override fun newEngine(alloc: ByteBufAllocator?, peerHost: String?, peerPort: Int): SSLEngine {
        log.trace { "newEngine($alloc, $peerHost, $peerPort)" }
        val engine = getSslContext().newEngine(alloc, peerHost, peerPort)
        return engine
    }

    override fun sessionContext(): SSLSessionContext {
        log.trace { "sessionContext()" }
        return getSslContext().sessionContext()
    }

    private fun getSslContext() = dynamicSslContext.getSslContext()

    companion object {
        private val log = KotlinLogging.logger { }
    }
}
