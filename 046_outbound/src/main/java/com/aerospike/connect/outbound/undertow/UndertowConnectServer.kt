/*
 * Builds and runs an Undertow HTTP and/or HTTPS server whose single exact path "/" passes each
 * request to one connect delegate. Requests may first be gzip or deflate decoded and may need a
 * client certificate. A counting handler wraps the whole chain and reports connection opens and
 * closes to the XDR connection metric. The server is built lazily on first start. start and stop
 * synchronize on this instance, and the running flag makes repeated calls do nothing.
 */
package com.aerospike.connect.outbound.undertow

import com.aerospike.connect.logging.KLogger
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.metrics.ConnectionMetric
import com.aerospike.connect.metrics.manage.server.ManageServer
import com.aerospike.connect.metrics.manage.server.addClearTextListeners
import com.aerospike.connect.metrics.manage.server.addTlsListeners
import com.aerospike.connect.outbound.OutboundMetrics
import com.aerospike.connect.outbound.delegate.ConnectDelegate
import com.aerospike.connect.outbound.server.AbstractConnectServer
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.aerospike.connect.outbound.server.security.CertificateIdentityManager
import com.aerospike.connect.tls.reload.SSLContextFactory
import com.google.inject.Injector

import io.undertow.Undertow
import io.undertow.UndertowOptions
import io.undertow.conduits.GzipStreamSourceConduit
import io.undertow.conduits.InflatingStreamSourceConduit
import io.undertow.security.api.AuthenticationMechanism
import io.undertow.security.api.AuthenticationMode
import io.undertow.security.handlers.AuthenticationConstraintHandler
import io.undertow.security.handlers.AuthenticationMechanismsHandler
import io.undertow.security.handlers.SecurityInitialHandler
import io.undertow.security.impl.ClientCertAuthenticationMechanism
import io.undertow.server.HttpHandler
import io.undertow.server.handlers.PathHandler
import io.undertow.server.handlers.encoding.RequestEncodingHandler
import io.undertow.util.AttachmentKey

import jakarta.inject.Inject

import javax.inject.Provider

import kotlin.LazyThreadSafetyMode

import kotlinx.coroutines.ObsoleteCoroutinesApi

import org.xnio.Options

/**
 * HTTP and/or HTTPS server for processing calls from Aerospike and producing messages for the target system.
 */
class UndertowConnectServer @Inject @ObsoleteCoroutinesApi constructor(
    private val serverConfig: ConnectServerConfig,
    private val connectDelegateProvider: Provider<ConnectDelegate>,
    private val injector: Injector,
    private val sslContextFactory: SSLContextFactory,
    outboundMetrics: OutboundMetrics
) : AbstractConnectServer() {

    companion object {
        private val log: KLogger = KotlinLogging.logger("server")
    }

    private val xdrConnectionMetric: ConnectionMetric = outboundMetrics.xdrConnectionMetric

    // Counts XDR connections (the served Undertow has no connector statistics listener): a connection
    // opens with its first request and closes with its close listener.
    private val countedConnection = AttachmentKey.create(Boolean::class.javaObjectType)

    /**
     * The attachment marks a connection on its first request, so later requests on the same
     * keep-alive connection are not counted again. The close listener is registered once, which
     * pairs each connectionCreated with exactly one connectionClosed.
     */
    private fun countConnections(next: HttpHandler) = HttpHandler { exchange ->
        val connection = exchange.connection
        if (connection.getAttachment(countedConnection) == null) {
            connection.putAttachment(countedConnection, true)
            xdrConnectionMetric.connectionCreated()
            connection.addCloseListener { xdrConnectionMetric.connectionClosed() }
        }
        next.handleRequest(exchange)
    }

    /**
     * Because this is a synchronized lazy value, the builder runs once, on the first access from
     * start, and serverConfig.validate runs only then. If validation throws, the failure surfaces
     * from start, and the next access runs the build again.
     */
    private val server: Undertow by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        serverConfig.validate()
        val serverBuilder = Undertow.builder()
            .setIoThreads(serverConfig.ioThreads)
            .setDirectBuffers(true)
            .setSocketOption(Options.REUSE_ADDRESSES, true)
        // Limit the concurrent HTTP/2 streams only when a positive limit is configured.
        val streams = serverConfig.http2MaxConcurrentStreams
        // A null or non-positive value keeps Undertow's default; for example, 100 sets the HTTP/2
        // max concurrent streams setting to 100.
        if (streams != null && streams > 0) {
            serverBuilder.setServerOption(UndertowOptions.HTTP2_SETTINGS_MAX_CONCURRENT_STREAMS, streams)
        }
        // This allows certain special characters like [ and ] be present in the URL.
        serverBuilder.setServerOption(UndertowOptions.ALLOW_UNESCAPED_CHARACTERS_IN_URL, true)
        // clear text is in the non tls port configuration
        if (serverConfig.isClearTextEnabled) {
            serverBuilder.addClearTextListeners(serverConfig.addresses, serverConfig.ports)
        }
        // add tls listeners.
        if (serverConfig.isTlsEnabled) {
            serverBuilder.addTlsListeners(
                addresses = serverConfig.addresses,
                tlsConfig = serverConfig.tls!!,
                sslContextFactory = sslContextFactory
            )
        }
        serverBuilder.setServerOption(UndertowOptions.ENABLE_HTTP2, serverConfig.enableHttp2)
        // Keep the connection alive!
        serverBuilder.setServerOption(UndertowOptions.ALWAYS_SET_KEEP_ALIVE, true)
        // Close connections that stay idle without a current request for 30 seconds.
        serverBuilder.setServerOption(UndertowOptions.NO_REQUEST_TIMEOUT, 30000)

        // The lambda reads connectDelegates on each request, not at build time, which is why start
        // assigns the list before server.start. Every request uses the first delegate.
        val nonBlockingRequestHandler = NonBlockingRequestHandler { connectDelegates.first() }
        val pathHandler = PathHandler().addExactPath("/", nonBlockingRequestHandler)
        val httpHandler = configureAuthentication(pathHandler, serverConfig)
        // From the outside in, a request passes connection counting, then body decoding, then
        // authentication when configured, then the path handler. Compressed bodies are therefore
        // inflated before the delegate reads them, and a connection is counted even when
        // authentication rejects the request.
        serverBuilder.setHandler(
            countConnections(RequestEncodingHandler(httpHandler)
                .addEncoding("gzip", GzipStreamSourceConduit.WRAPPER)
                .addEncoding("deflate", InflatingStreamSourceConduit.WRAPPER))
        )
        serverBuilder.setServerOption(UndertowOptions.ENABLE_STATISTICS, true)

        serverBuilder.build()
    }

    /**
     * The response handler is wrapped only when TLS is on and client authentication is required;
     * in every other case it is returned unchanged.
     */
    private fun configureAuthentication(
        responseHandler: HttpHandler,
        serverConfig: ConnectServerConfig
    ): HttpHandler {
        if (serverConfig.isTlsEnabled) {
            val tlsConfig = serverConfig.tls!!
            if (tlsConfig.needClientAuthentication) {
                val connectAuthenticationCallHandler = ConnectAuthenticationCallHandler(responseHandler)
                var handler: HttpHandler = connectAuthenticationCallHandler
                handler = AuthenticationConstraintHandler(handler)
                val mechanisms: List<AuthenticationMechanism> = listOf(
                    ClientCertAuthenticationMechanism()
                )
                handler = AuthenticationMechanismsHandler(handler, mechanisms)
                // The chain is built inside out, so a request reaches the proactive security
                // context first, then the client-certificate mechanism, then the constraint
                // handler, and finally ConnectAuthenticationCallHandler. Certificate identities
                // are checked against allowedPeerNames, which must be set or the !! throws during
                // the build.
                handler = SecurityInitialHandler(
                    AuthenticationMode.PRO_ACTIVE,
                    CertificateIdentityManager(tlsConfig.allowedPeerNames!!),
                    handler
                )
                return handler
            }
        }
        return responseHandler
    }

    override fun start() {
        synchronized(this) {
            if (!running) {
                connectDelegates = listOf(connectDelegateProvider.get())

                server.start()
                // If server.start throws, running stays false and the manage server is not
                // started.
                startManageServer()
                running = true
                log.info { "started" }
            }
        }
    }

    override fun stop() {
        synchronized(this) {
            if (running) {
                // The lazy server instance is kept, so a later start restarts the same Undertow
                // object instead of building a new one.
                server.stop()
                running = false
                if (connectDelegates is AutoCloseable) {
                    (connectDelegates as AutoCloseable).close()
                }
                manageServer?.stop()
                log.info { "stopped" }
            }
        }
    }

    override fun isRunning() = running

    private var running = false

    private var manageServer: ManageServer? = null

    private fun startManageServer() {
        // The manage server is fetched from the injector only when enabled; otherwise manageServer
        // stays null, which is why stop uses a safe call.
        if (!serverConfig.manageServerEnabled()) return

        manageServer = injector.getInstance(ManageServer::class.java)
        manageServer!!.start()
    }
}
