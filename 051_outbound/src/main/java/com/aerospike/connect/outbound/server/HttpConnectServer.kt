/*
 * Runs an Undertow HTTP server that sends requests on the exact root path to a non-blocking
 * handler around the injected delegate, and requests under /manage to a servlet deployment. The
 * server is built lazily on first use inside start(), which must obtain the delegate first,
 * because the builder reads that delegate and also creates the manage deployment that stop() later
 * tears down. Listeners are added per binding endpoint for clear text and for TLS. When TLS
 * demands client certificates, the handler chain is wrapped in certificate authentication. Start
 * and stop do nothing when already in the target state, and a failure in either ends the process
 * with status 1.
 */
package com.aerospike.connect.outbound.server

import com.aerospike.connect.metrics.Ticker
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
import io.undertow.server.HttpHandler
import io.undertow.server.handlers.PathHandler
import io.undertow.servlet.api.DeploymentManager
import io.undertow.servlet.api.ServletContainer
import javax.inject.Inject
import javax.inject.Provider
import javax.net.ssl.SSLContext
import kotlin.system.exitProcess
import kotlinx.coroutines.ObsoleteCoroutinesApi
import mu.KLogger
import mu.KotlinLogging
import org.xnio.Options
import org.xnio.Sequence
import org.xnio.SslClientAuthMode

class HttpConnectServer @Inject @ObsoleteCoroutinesApi constructor(
    private val serverConfig: ConnectServerConfig,
    private val connectDelegateProvider: Provider<HttpConnectDelegate>,
    private val ticker: Ticker,
    private val aboutServer: AboutServer,
    private val injector: Injector
) : ConnectServer {

    /**
     * Read and written only under the instance monitor in start() and stop(), so repeated calls
     * return without effect.
     */
    private var isRunning: Boolean = false
    /**
     * Assigned in start() before the lazy server is first read; reading it earlier throws.
     */
    private lateinit var connectDelegate: HttpConnectDelegate
    /**
     * Set only while the lazy server is being built, so stop() relies on start() having created
     * the server.
     */
    private lateinit var manageManager: DeploymentManager

    /**
     * The SYNCHRONIZED lazy runs this builder at most once, even if several threads read the
     * property.
     */
    private val server: Undertow by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Configuration errors thrown here surface through server.start() in start(), which logs
        // them and exits.
        serverConfig.validate()

        val serverBuilder: Undertow.Builder = Undertow.builder()
            .setIoThreads(serverConfig.ioThreads)
            .setDirectBuffers(true)
        // A null or non-positive value keeps Undertow's default stream limit, so a configured 0 is
        // ignored.
        if (serverConfig.http2MaxConcurrentStreams != null && serverConfig.http2MaxConcurrentStreams > 0) {
            serverBuilder.setServerOption(
                UndertowOptions.HTTP2_SETTINGS_MAX_CONCURRENT_STREAMS,
                serverConfig.http2MaxConcurrentStreams
            )
        }

        if (serverConfig.isClearTextEnabled) {
            addClearTextListeners(
                serverConfig.address,
                serverConfig.port!!,
                serverBuilder
            )
        }

        if (serverConfig.isTlsEnabled) {
            addTlsListeners(
                serverConfig.address,
                serverConfig.tls!!,
                serverBuilder
            )
        }

        serverBuilder.setServerOption(UndertowOptions.ENABLE_HTTP2, serverConfig.enableHttp2)

        val httpHandler = NonBlockingRequestHandler(connectDelegate)
        val manageHttpHandler = startManageApplication()

        val pathHandler = PathHandler()
        // Only the exact path / reaches the delegate; other paths outside the /manage prefix fall
        // to PathHandler's default handler.
        pathHandler.addExactPath("/", httpHandler)
        pathHandler.addPrefixPath(MANAGE_PATH, manageHttpHandler)

        val authenticatedPathHandler = configureAuthentication(pathHandler, serverConfig)
        serverBuilder.setHandler(authenticatedPathHandler)

        serverBuilder.build()
    }

    private fun startManageApplication(): HttpHandler {
        val manageDeployment = ManageApplication.createManageDeployment(MANAGE_PATH, injector)

        val container: ServletContainer = ServletContainer.Factory.newInstance()
        manageManager = container.addDeployment(manageDeployment)
        manageManager.deploy()
        return manageManager.start()
    }

    /**
     * Builds the chain inside out, so a request passes SecurityInitialHandler, then the mechanisms
     * handler, then the constraint handler, then ConnectAuthenticationCallHandler, before reaching
     * the path handler. PRO_ACTIVE mode attempts authentication on every request. The client
     * certificate is the only mechanism, and its identity is checked against the allowed peer
     * names. Without TLS client authentication, the given handler is returned unwrapped.
     */
    private fun configureAuthentication(requestHandler: HttpHandler, serverConfig: ConnectServerConfig): HttpHandler {
        if (serverConfig.isTlsEnabled && serverConfig.tls!!.needClientAuthentication) {
            var rootHandler: HttpHandler = ConnectAuthenticationCallHandler(requestHandler)
            rootHandler = AuthenticationConstraintHandler(rootHandler)
            val authenticationMechanisms: List<AuthenticationMechanism> = listOf(ClientCertAuthenticationMechanism())
            rootHandler = AuthenticationMechanismsHandler(rootHandler, authenticationMechanisms)
            val identityManager = CertificateIdentityManager(serverConfig.tls.allowedPeerNames!!)
            rootHandler = SecurityInitialHandler(AuthenticationMode.PRO_ACTIVE, identityManager, rootHandler)
            return rootHandler
        }

        return requestHandler
    }

    override fun start() {
        synchronized(this) {
            if (isRunning) {
                return
            }

            try {
                // Must come before server is read, since the lazy initializer passes
                // connectDelegate to the request handler.
                connectDelegate = connectDelegateProvider.get()
                // This first access builds the server, deploys the manage application and binds
                // all listeners.
                server.start()
                isRunning = true

                log.info { "${aboutServer.name} [${aboutServer.version}]" }
                log.info(HttpConnectServerStartClosure1x2)
            } catch (e: Exception) {
                log.error(e) { "error starting connect server" }
                exitProcess(1)
            }
        }
    }

    override fun stop() {
        synchronized(this) {
            if (!isRunning) {
                return
            }

            try {
                // Stopping the server first stops new requests before the manage deployment and
                // the delegate are shut down.
                server.stop()
                stopManageApplication()
                isRunning = false
                ticker.stop()

                // The delegate is closed only if its runtime type implements AutoCloseable.
                if (connectDelegate is AutoCloseable) {
                    (connectDelegate as AutoCloseable).close()
                }

                log.info(HttpConnectServerStopClosure1x1)
            } catch (e: Exception) {
                log.error(e) { "error starting connect server" }
                exitProcess(1)
            }
        }
    }

    private fun stopManageApplication() {
        manageManager.stop()
        manageManager.undeploy()
    }

    companion object {
        private const val MANAGE_PATH = "/manage"
        private val log: KLogger = KotlinLogging.logger("server")

        fun addTlsListeners(
            address: String,
            tlsConfig: TlsServerConfig,
            serverBuilder: Undertow.Builder
        ) {
            // Socket options set on the builder apply to every listener it creates; empty
            // protocols or null ciphers leave the defaults in place.
            if (tlsConfig.protocols.isNotEmpty()) {
                serverBuilder.setSocketOption(
                    Options.SSL_ENABLED_PROTOCOLS,
                    Sequence.of(tlsConfig.protocols)
                )
            }

            if (tlsConfig.ciphers != null) {
                serverBuilder.setSocketOption(
                    Options.SSL_ENABLED_CIPHER_SUITES,
                    Sequence.of(tlsConfig.ciphers)
                )
            }

            // REQUIRED makes the TLS handshake fail for clients that present no certificate;
            // configureAuthentication then checks the certificate's identity.
            if (tlsConfig.needClientAuthentication) {
                serverBuilder.setSocketOption(
                    Options.SSL_CLIENT_AUTH_MODE,
                    SslClientAuthMode.REQUIRED
                )
            }

            // One SSLContext is shared by the HTTPS listener added for each endpoint returned for
            // the address and TLS port.
            val sslContext: SSLContext = TlsContextLoader.createSSLContext(tlsConfig)
            for (bindingEndpoint in TcpConnectServer.getBindingEndpoints(
                address,
                tlsConfig.port
            )) {
                serverBuilder.addHttpsListener(
                    bindingEndpoint.port,
                    bindingEndpoint.address.hostAddress,
                    sslContext
                )
            }
        }

        fun addClearTextListeners(
            address: String,
            port: Int,
            serverBuilder: Undertow.Builder
        ) {
            // Adds one plain HTTP listener for each endpoint returned for the address and port.
            for (bindingEndpoint in TcpConnectServer.getBindingEndpoints(
                address,
                port
            )) {
                serverBuilder.addHttpListener(
                    bindingEndpoint.port,
                    bindingEndpoint.address.hostAddress
                )
            }
        }
    }
}
