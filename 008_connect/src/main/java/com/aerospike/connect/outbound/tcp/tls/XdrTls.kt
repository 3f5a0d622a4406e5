/*
 * Decides for each accepted socket whether TLS applies, and builds Netty SslHandlers from one
 * server SslContext that is created lazily from the TLS settings. Calling validateSslContext at
 * startup forces that creation, so a bad setting fails early.
 */
package com.aerospike.connect.outbound.tcp.tls

import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.aerospike.connect.tls.reload.NettySslContextFactory
import io.netty.buffer.ByteBufAllocator
import io.netty.channel.socket.SocketChannel
import io.netty.handler.ssl.SslContext
import io.netty.handler.ssl.SslHandler
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class XdrTls @Inject constructor(
    private val serverConfig: ConnectServerConfig,
    private val nettySslContextFactory: NettySslContextFactory
) {
    /**
     * Created once, on first access; the !! throws if TLS settings are absent, so only reach this
     * when TLS is enabled.
     */
    private val sslContext: SslContext by lazy {
        val tls = serverConfig.tls!!
        nettySslContextFactory.createServerContext(tls)
    }

    fun enableTls(ch: SocketChannel): Boolean {
        // False if TLS is off, no ports are set, or the local port isn't listed; e.g. port 3000
        // with ports [3000] gives true.
        return serverConfig.isTlsEnabled &&
            serverConfig.tls?.ports?.contains(ch.localAddress().port) ?: false
    }

    fun newHandler(alloc: ByteBufAllocator): SslHandler {
        return sslContext.newHandler(alloc)
    }

    /**
     * Attempts to catch misconfiguration sooner than later.
     */
    fun validateSslContext() {
        if (!serverConfig.isTlsEnabled) {
            return
        }
        // Accessing the context forces its lazy creation.
        sslContext.sessionTimeout()
    }
}
