/*
 * Acts as a JSSE provider back end whose every call is forwarded to an SSLContext kept in a
 * DynamicContext holder, so callers see whichever context the holder currently has. The holder
 * starts from the context passed in and, when it rebuilds, asks the TlsContextLoader for a client
 * or server context depending on isClientContext. Each forwarding method logs at trace level and
 * then delegates.
 */
package com.aerospike.connect.tls.reload

import com.aerospike.connect.tls.TlsContextLoader
import com.aerospike.connect.tls.config.TlsConfig
import java.security.SecureRandom
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLContextSpi
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLServerSocketFactory
import javax.net.ssl.SSLSessionContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import mu.KotlinLogging

@Suppress("TooManyFunctions")
internal class DynamicSSLContextSpi(
    private val tlsConfig: TlsConfig,
    sslContext: SSLContext,
    internal val tlsContextLoader: TlsContextLoader,
    internal val isClientContext: Boolean,
) : SSLContextSpi() {
    /**
     * The key managers, trust managers and random source go to the context that is current at this
     * moment, not to any context the holder builds later.
     */
    override fun engineInit(km: Array<out KeyManager>?, tm: Array<out TrustManager>?, sr: SecureRandom?) {
        log.trace { "init(${km.contentToString()}, ${tm.contentToString()}, $sr)" }
        sslContext.init(km, tm, sr)
    }

    /**
     * Like each method below, this reads the sslContext property again, so a context swapped in by
     * the holder is picked up on the next call.
     */
    override fun engineGetSocketFactory(): SSLSocketFactory {
        log.trace { "engineGetSocketFactory" }
        return sslContext.socketFactory
    }

    override fun engineGetServerSocketFactory(): SSLServerSocketFactory {
        log.trace { "engineGetServerSocketFactory" }
        return sslContext.serverSocketFactory
    }

    override fun engineCreateSSLEngine(): SSLEngine {
        log.trace { "engineCreateSSLEngine" }
        return sslContext.createSSLEngine()
    }

    override fun engineCreateSSLEngine(host: String?, port: Int): SSLEngine {
        log.trace { "createSSLEngine($host, $port)" }
        return sslContext.createSSLEngine(host, port)
    }

    override fun engineGetServerSessionContext(): SSLSessionContext {
        log.trace { "engineGetServerSessionContext" }
        return sslContext.serverSessionContext
    }

    override fun engineGetClientSessionContext(): SSLSessionContext {
        log.trace { "engineGetClientSessionContext" }
        return sslContext.clientSessionContext
    }

    /**
     * This holder class ensures that every time this [SSLContextSpi] delegates to an [SSLContext],
     * the underlying [SSLContext] is current.
     */
    private val dynamicSSLContext: DynamicContext<SSLContext> =
        object : DynamicContext<SSLContext>(tlsConfig, sslContext) {
            // isClientContext fixes which loader method rebuilds the context; true gives a client
            // context, false a server context.
            override fun createContext(tlsConfig: TlsConfig): SSLContext =
                if (isClientContext) {
                    log.trace { "Updating DynamicSSLContext: client" }
                    tlsContextLoader.createClientSSLContext(tlsConfig)
                } else {
                    log.trace { "Updating DynamicSSLContext: server" }
                    tlsContextLoader.createServerSSLContext(tlsConfig)
                }
        }

    /**
     * No backing field: each read goes to the holder. In the holder's initializer above, the name
     * sslContext means the constructor parameter, which seeds the holder.
     */
    private val sslContext get() = dynamicSSLContext.sslContext

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
