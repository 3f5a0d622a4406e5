package com.aerospike.connect.outbound.tcp.tls

import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.aerospike.connect.tls.reload.NettySslContextFactory
import io.netty.buffer.ByteBufAllocator
import io.netty.channel.socket.SocketChannel
import io.netty.handler.ssl.SslContext
import io.netty.handler.ssl.SslHandler

import jakarta.inject.Inject
import jakarta.inject.Singleton

/**
 * Wraps the [SslContext] created for the XDR port connections, and provides a convenience interface to allow handlers
 * to query the necessary information about the XDR TLS configuration, and create [SslHandler] instances as necessary.
 *
 * The [SslContext] is lazily constructed.
 */
@Singleton
class XdrTls @Inject constructor(
        private val serverConfig: ConnectServerConfig,
        private val nettySslContextFactory: NettySslContextFactory
) {
    /**
     * Built on first access only. The !! throws if tls is unset, so this must not be touched
     * unless TLS is enabled.
     */
    private val sslContext: SslContext by lazy {
        nettySslContextFactory.createServerContext(serverConfig.tls!!)
    }

    /**
     * Convenience function to help handlers determine whether they should conditionally add the [SslHandler]
     * for the current connection.
     *
     * Condition occurs if:
     *
     *   - TLS is enabled for the server
     *   - The connection is on one of the specified XDR ports.
     */
    fun enableTls(ch: SocketChannel): Boolean =
        (
            serverConfig.isTlsEnabled &&
                serverConfig.tls?.ports?.contains(ch.localAddress().port) ?: false
            )

    /**
     * Factory method to create a new [SslHandler] for the given [ByteBufAllocator].
     */
    @Suppress("unused")
    fun newHandler(alloc: ByteBufAllocator): SslHandler = sslContext.newHandler(alloc)

    /** Eagerly compute the SslContext, as a convenience for fail-fast behavior. */
    fun validateSslContext() {
        // Returning early when TLS is off keeps the lazy property, and its !! on tls, from ever
        // being evaluated.
        if (!serverConfig.isTlsEnabled) return
        // Any cheap call forces the lazy context to build, so bad TLS settings fail at startup
        // instead of on the first XDR connection.
        sslContext.sessionTimeout()
    }
}
