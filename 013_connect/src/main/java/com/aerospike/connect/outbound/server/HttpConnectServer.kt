/*
 * Serves outbound HTTP requests through an Undertow server that sends the exact root path to a
 * non-blocking handler and everything under /manage to a servlet management deployment. The server
 * is built lazily on first access, which happens in start. Building it validates the config, adds
 * clear-text and TLS listeners, and may wrap the routes in client-certificate authentication. It
 * also feeds connection open and close events into the XDR connection metric. start and stop share
 * the instance lock and the isRunning flag, and start must assign connectDelegate before touching
 * server because building the server reads it.
 */
package com.aerospike.connect.outbound.server

import com.aerospike.connect.metrics.ConnectionMetric
import com.aerospike.connect.metrics.Ticker
import com.aerospike.connect.outbound.OutboundMetrics
import com.aerospike.connect.outbound.delegate.HttpConnectDelegate
import com.aerospike.connect.outbound.server.about.AboutServer
import com.aerospike.connect.outbound.server.manage.app.ManageApplication
import com.aerospike.connect.outbound.server.security.CertificateIdentityManager
import com.aerospike.connect.outbound.tcp.TcpConnectServer
import com.aerospike.connect.tls.TlsContextLoader
import com.aerospike.connect.tls.config.TlsServerConfig
import com.google.inject.Injector
import io.undertow.Undertow
import io.undertow.UndertowOptions
import io.undertow.security.api.AuthenticationMechanism
import io.undertow.security.api.AuthenticationMode
import io.undertow.security.handlers.AuthenticationConstraintHandler
import io.undertow.security.handlers.AuthenticationMechanismsHandler
import io.undertow.security.handlers.SecurityInitialHandler
import io.undertow.security.impl.ClientCertAuthenticationMechanism
import io.undertow.server.ConnectorStatisticsImpl
import io.undertow.server.ConnectorStatisticsImpl.ConnectorStatsListener
import io.undertow.server.HttpHandler
import io.undertow.server.handlers.PathHandler
import io.undertow.servlet.api.DeploymentManager
import io.undertow.servlet.api.ServletContainer
import javax.inject.Inject
import javax.inject.Provider
import kotlinx.coroutines.ObsoleteCoroutinesApi
import mu.KotlinLogging
import org.xnio.Options
import org.xnio.Sequence
import org.xnio.SslClientAuthMode

class HttpConnectServer @Inject @ObsoleteCoroutinesApi constructor(
    private val serverConfig: ConnectServerConfig,
    private val connectDelegateProvider: Provider<HttpConnectDelegate>,
    private val ticker: Ticker,
    private val aboutServer: AboutServer,
    private val injector: Injector,
    private val tlsContextLoader: TlsContextLoader,
    outboundMetrics: OutboundMetrics,
) : ConnectServer {
    /**
     * Assigned in start just before the server is first built; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var connectDelegate: HttpConnectDelegate
    private val xdrConnectionMetric: ConnectionMetric = outboundMetrics.xdrConnectionMetric
    /**
     * Read and written only inside synchronized(this), so start and stop each act at most once per
     * transition.
     */
    private var isRunning = false
    /**
     * Set when the lazy server initializer calls startManageApplication; stop relies on it only
     * when isRunning is true, by which point the server has been built.
     */
    private lateinit var manageManager: DeploymentManager

    /**
     * Undertow invokes these as connections open and close once ENABLE_STATISTICS is on; each call
     * is forwarded to the shared connection metric.
     */
    private val statsListener = object : ConnectorStatsListener {
        override fun incrementConnectionCount() {
            xdrConnectionMetric.connectionCreated()
        }

        override fun decrementConnectionCount() {
            xdrConnectionMetric.connectionClosed()
        }
    }

    /**
     * Built once under a lock on first access; if the initializer throws, Kotlin lazy leaves it
     * uninitialized and the next access tries again.
     */
    private val server: Undertow by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {

        serverConfig.validate()

        val serverBuilder = Undertow.builder()
            .setIoThreads(serverConfig.ioThreads)
            .setDirectBuffers(true)
        // A null or non-positive value, for example 0, leaves Undertow's own stream limit in
        // place.
        serverConfig.http2MaxConcurrentStreams?.let {
            if (it > 0) {
                serverBuilder.setServerOption(
                    UndertowOptions.HTTP2_SETTINGS_MAX_CONCURRENT_STREAMS,
                    it,
                )
            }
        }
        serverBuilder.setServerOption(UndertowOptions.ALLOW_UNESCAPED_CHARACTERS_IN_URL, true)

        // Clear-text and TLS are checked independently, so both sets of listeners can be added to
        // the same builder.
        if (serverConfig.isClearTextEnabled()) {
            addClearTextListeners(
                serverConfig.addresses,
                serverConfig.ports,
                serverBuilder,
            )
        }
        if (serverConfig.isTlsEnabled()) {
            addTlsListeners(
                serverConfig.addresses,
                serverConfig.tls!!,
                serverBuilder,
                tlsContextLoader,
            )
        }
        serverBuilder.setServerOption(UndertowOptions.ENABLE_HTTP2, serverConfig.enableHttp2)

        // Uses the delegate that start fetched from the provider; this is why start assigns
        // connectDelegate before server.start().
        val nonBlockingRequestHandler = NonBlockingRequestHandler(connectDelegate)

        val manageHttpHandler = startManageApplication()

        val pathHandler = PathHandler()
        // Exact match only, so a request to /other gets no handler, while /manage and anything
        // below it goes to the management servlets.
        pathHandler.addExactPath("/", nonBlockingRequestHandler)
        pathHandler.addPrefixPath(MANAGE_PATH, manageHttpHandler)

        val httpHandler = configureAuthentication(pathHandler, serverConfig)

        serverBuilder.setHandler(httpHandler)
        serverBuilder.setServerOption(UndertowOptions.ENABLE_STATISTICS, true)
        // This is a static setter called on the class rather than on this builder.
        ConnectorStatisticsImpl.setConnectorStatsListener(statsListener)

        serverBuilder.build()
    }

    /**
     * The deployment must be deployed before start; start returns the HttpHandler that serves the
     * servlets.
     */
    private fun startManageApplication(): HttpHandler {
        val deployment = ManageApplication.createManageDeployment(MANAGE_PATH, injector)
        val container = ServletContainer.Factory.newInstance()
        manageManager = container.addDeployment(deployment)
        manageManager.deploy()
        return manageManager.start()
    }

    /**
     * Each wrapper encloses the previous one, so a request passes through SecurityInitialHandler,
     * then the mechanisms, constraint and ConnectAuthenticationCallHandler, before reaching the
     * routes. Without TLS client authentication, the handler passed in is returned unchanged.
     */
    private fun configureAuthentication(
        responseHandler: HttpHandler,
        serverConfig: ConnectServerConfig,
    ): HttpHandler {
        var handler: HttpHandler = responseHandler
        if (serverConfig.isTlsEnabled()) {
            if (serverConfig.tls!!.needClientAuthentication) {
                handler = ConnectAuthenticationCallHandler(handler)
                handler = AuthenticationConstraintHandler(handler)
                val mechanisms: List<AuthenticationMechanism> =
                    listOf(ClientCertAuthenticationMechanism())
                handler = AuthenticationMechanismsHandler(handler, mechanisms)
                // PRO_ACTIVE authenticates every request from its client certificate.
                // allowedPeerNames must be non-null here, otherwise the !! throws while the server
                // is being built.
                handler = SecurityInitialHandler(
                    AuthenticationMode.PRO_ACTIVE,
                    CertificateIdentityManager(
                        serverConfig.tls!!.allowedPeerNames!!,
                    ), handler,
                )
            }
        }
        return handler
    }

    /**
     * Calling start a second time while running does nothing.
     */
    override fun start() {
        synchronized(this) {
            if (!isRunning) {
                connectDelegate = connectDelegateProvider.get()
                server.start()
                isRunning = true
                log.info { "${aboutServer.name} [${aboutServer.version}]" }
                log.info { "started" }
            }
        }
    }

    /**
     * The listeners are stopped before the management deployment and the delegate are released,
     * and stop does nothing when the server is not running.
     */
    override fun stop() {
        synchronized(this) {
            if (isRunning) {
                server.stop()
                stopManageApplication()
                isRunning = false
                ticker.stop()
                // The explicit cast is needed because a lateinit var property cannot be
                // smart-cast.
                if (connectDelegate is AutoCloseable) {
                    (connectDelegate as AutoCloseable).close()
                }
                log.info { "stopped" }
            }
        }
    }

    private fun stopManageApplication() {
        manageManager.stop()
        manageManager.undeploy()
    }

    companion object {
        private const val MANAGE_PATH = "/manage"
        private val log = KotlinLogging.logger("server")

        /**
         * Empty protocols or null ciphers leave the TLS defaults in place. One SSLContext is
         * created and shared by an HTTPS listener on every address and TLS port pair.
         */
        fun addTlsListeners(
            addresses: List<String>,
            tlsConfig: TlsServerConfig,
            serverBuilder: Undertow.Builder,
            tlsContextLoader: TlsContextLoader,
        ) {
            if (tlsConfig.protocols.isNotEmpty()) {
                serverBuilder.setSocketOption(
                    Options.SSL_ENABLED_PROTOCOLS,
                    Sequence.of(tlsConfig.protocols),
                )
            }
            if (tlsConfig.ciphers != null) {
                serverBuilder.setSocketOption(
                    Options.SSL_ENABLED_CIPHER_SUITES,
                    Sequence.of(tlsConfig.ciphers),
                )
            }
            if (tlsConfig.needClientAuthentication) {
                // REQUIRED makes the TLS handshake fail for clients that present no certificate,
                // before any HTTP handler runs.
                serverBuilder.setSocketOption(Options.SSL_CLIENT_AUTH_MODE, SslClientAuthMode.REQUIRED)
            }
            val sslContext = tlsContextLoader.createServerSSLContext(tlsConfig)
            for (endpoint in TcpConnectServer.getBindingEndpoints(addresses, tlsConfig.ports)) {
                val port = endpoint.port
                val address = endpoint.address
                serverBuilder.addHttpsListener(port, address.hostAddress, sslContext)
            }
        }

        /**
         * Adds one plain HTTP listener for each endpoint that TcpConnectServer derives from the
         * addresses and the clear-text ports.
         */
        fun addClearTextListeners(
            addresses: List<String>,
            ports: List<Int>,
            serverBuilder: Undertow.Builder,
        ) {
            for (endpoint in TcpConnectServer.getBindingEndpoints(addresses, ports)) {
                val port = endpoint.port
                val address = endpoint.address
                serverBuilder.addHttpListener(port, address.hostAddress)
            }
        }
    }
}
