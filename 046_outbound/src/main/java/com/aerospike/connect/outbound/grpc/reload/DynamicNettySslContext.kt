/*
 * Netty SslContext that forwards every call to a current context held by a DynamicContext, which
 * can replace it with one rebuilt from the TLS config. The context passed to the constructor
 * serves until a reload, and subclasses supply createNettyContext to build each replacement. Each
 * forwarded call logs at trace level and reads the current context afresh. As a result, engines
 * created after a reload use the new context, while engines already handed out keep the context
 * they were made from.
 */
package com.aerospike.connect.outbound.grpc.reload

import com.aerospike.connect.logging.KotlinLogging
import io.netty.buffer.ByteBufAllocator
import io.netty.handler.ssl.ApplicationProtocolNegotiator
import io.netty.handler.ssl.SslContext
import com.aerospike.connect.tls.config.TlsConfig
import com.aerospike.connect.tls.reload.DynamicContext

import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSessionContext

abstract class DynamicNettySslContext(
    protected val tlsConfig: TlsConfig,
    sslContext: SslContext,
) : SslContext() {
    /**
     * Builds a replacement context from the config; dynamicSslContext calls it on reload.
     */
    abstract fun createNettyContext(tlsConfig: TlsConfig): SslContext

    companion object {
        private val log = KotlinLogging.logger {}
    }

    /**
     * Connects the generic reload helper to this class, so that each reload calls back into the
     * subclass's createNettyContext.
     */
    private val dynamicSslContext = object : DynamicContext<SslContext>(tlsConfig, sslContext) {
        override fun createContext(tlsConfig: TlsConfig): SslContext {
            return createNettyContext(tlsConfig)
        }
    }

    // Current context, reloaded by the dynamic context.
    private val sslContext: SslContext
        get() = dynamicSslContext.getSslContext()

    override fun isClient(): Boolean {
        log.trace { "isClient()" }
        return sslContext.isClient
    }

    override fun cipherSuites(): List<String> {
        log.trace { "cipherSuites()" }
        return sslContext.cipherSuites()
    }

    override fun sessionCacheSize(): Long {
        log.trace { "sessionCacheSize()" }
        return sslContext.sessionCacheSize()
    }

    override fun sessionTimeout(): Long {
        log.trace { "sessionTimeout()" }
        return sslContext.sessionTimeout()
    }

    override fun applicationProtocolNegotiator(): ApplicationProtocolNegotiator {
        log.trace { "applicationProtocolNegotiator()" }
        return sslContext.applicationProtocolNegotiator()
    }

    /**
     * Each new engine comes from whichever context is current at the moment of the call.
     */
    override fun newEngine(alloc: ByteBufAllocator?): SSLEngine {
        log.trace { "newEngine($alloc)" }
        return sslContext.newEngine(alloc)
    }

    override fun newEngine(alloc: ByteBufAllocator?, peerHost: String?, peerPort: Int): SSLEngine {
        log.trace { "newEngine($alloc, $peerHost, $peerPort)" }
        return sslContext.newEngine(alloc, peerHost, peerPort)
    }

    override fun sessionContext(): SSLSessionContext {
        log.trace { "sessionContext()" }
        return sslContext.sessionContext()
    }
}
