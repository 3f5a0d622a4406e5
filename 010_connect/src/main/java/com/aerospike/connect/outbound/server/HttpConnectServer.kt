/*
 * Builds a single Undertow server on first start, adding cleartext and/or TLS listeners for every
 * binding endpoint of the configured address. Requests to the exact root path go to a non-blocking
 * handler over the connect delegate, and requests under the manage prefix go to a deployed servlet
 * application. When TLS requires client certificates, the handler chain is wrapped in
 * certificate-based security handlers. `start` and `stop` lock on the instance and check
 * `isRunning`, so repeated calls do nothing. `start` must obtain the delegate before the lazy
 * server is built, and a failure in either `start` or `stop` ends the process with status 1.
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
import io.undertow.Undertow.Builder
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
import kotlin.system.exitProcess
import kotlinx.coroutines.ObsoleteCoroutinesApi
import mu.KotlinLogging
import org.xnio.Options
import org.xnio.Sequence
import org.xnio.SslClientAuthMode

internal class HttpConnectServer @Inject @ObsoleteCoroutinesApi constructor(
    private val serverConfig: ConnectServerConfig,
    private val connectDelegateProvider: Provider<HttpConnectDelegate>,
    private val ticker: Ticker,
    private val aboutServer: AboutServer,
    private val injector: Injector
) : ConnectServer {
    /**
     * Assigned in `start` before `server` is first read; the lazy builder reads it, so building
     * earlier would throw UninitializedPropertyAccessException.
     */
    private lateinit var connectDelegate: HttpConnectDelegate
    private var isRunning = false

    /**
     * The SYNCHRONIZED lazy mode ensures concurrent first accesses build only one instance, and
     * config validation runs before any builder setting is applied.
     */
    private val server: Undertow by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        serverConfig.validate()

        val serverBuilder = Undertow.builder()
            .setIoThreads(serverConfig.ioThreads)
            .setDirectBuffers(true)

        // Server core addresses and tls params.
        serverConfig.http2MaxConcurrentStreams?.let {
            // A zero or negative value leaves Undertow's default concurrent stream limit in place.
            if (it > 0) {
                serverBuilder.setServerOption(
                    UndertowOptions.HTTP2_SETTINGS_MAX_CONCURRENT_STREAMS,
                    it
                );
            }
        }
        if (serverConfig.isClearTextEnabled()) {
            // The non-null assertion throws if cleartext is reported as enabled while no port is
            // set.
            addClearTextListeners(
                serverConfig.address,
                serverConfig.port!!,
                serverBuilder
            )
        }
        if (serverConfig.isTlsEnabled()) {
            addTlsListeners(
                serverConfig.address,
                serverConfig.tls!!,
                serverBuilder
            )
        }
        // This option is set on the builder as a whole, so it covers both cleartext and TLS
        // listeners.
        serverBuilder.setServerOption(UndertowOptions.ENABLE_HTTP2, serverConfig.enableHttp2)

        // Reads `connectDelegate`, which is why `start` fetches the delegate before touching
        // `server`.
        val nonBlockingRequestHandler = NonBlockingRequestHandler(connectDelegate)
        // Deploying here means `manageManager` exists only after `server` has been built;
        // `stopManageApplication` relies on that.
        val manageHttpHandler = startManageApplication()
        // Only "/" itself matches the exact path, while "/manage" and anything below it go to the
        // servlet app; any other path falls to PathHandler's default handler.
        val pathHandler = PathHandler()
            .addExactPath("/", nonBlockingRequestHandler)
            .addPrefixPath(MANAGE_PATH, manageHttpHandler)

        val httpHandler = configureAuthentication(pathHandler, serverConfig)
        serverBuilder.setHandler(httpHandler)
        serverBuilder.build()
    }

    private lateinit var manageManager: DeploymentManager

    private fun startManageApplication(): HttpHandler {
        val deployment = ManageApplication.createManageDeployment(MANAGE_PATH, injector)
        val container = ServletContainer.Factory.newInstance()
        manageManager = container.addDeployment(deployment)
        manageManager.deploy()
        return manageManager.start()
    }

    private fun configureAuthentication(
        responseHandler: HttpHandler,
        serverConfig: ConnectServerConfig
    ): HttpHandler {
        // Each step wraps the previous handler, so the last one assigned runs first on a request.
        var handler: HttpHandler = responseHandler
        if (serverConfig.isTlsEnabled()) {
            if (serverConfig.tls!!.needClientAuthentication) {
                handler = ConnectAuthenticationCallHandler(handler) // 3. - try to validate user
                handler = AuthenticationConstraintHandler(handler) // 2. - check user access
                val authenticationMechanisms: List<AuthenticationMechanism> =
                    listOf(ClientCertAuthenticationMechanism()) // 1. - get user from certificates
                handler = AuthenticationMechanismsHandler(handler, authenticationMechanisms)
                // PRO_ACTIVE mode attempts authentication on every request, not only when a
                // constraint asks for it; the assertion throws if client auth is required but no
                // allowed peer names are configured.
                handler = SecurityInitialHandler(
                    AuthenticationMode.PRO_ACTIVE, CertificateIdentityManager(serverConfig.tls.allowedPeerNames!!),
                    handler
                )
            }
        }
        return handler
    }

    /**
     * When the server is already running, the call does nothing.
     */
    override fun start() {
        synchronized(this) {
            if (!isRunning) {
                try {
                    connectDelegate = connectDelegateProvider.get()
                    server.start()
                    isRunning = true
                    log.info { "${aboutServer.name} [${aboutServer.version}]" }
                    log.info { "started" }
                } catch (e: Exception) {
                    log.error(e) { "error starting connect server" }
                    // Startup failures are treated as fatal rather than leaving a half-started
                    // server.
                    exitProcess(1)
                }
            }
        }
    }

    override fun stop() {
        synchronized(this) {
            if (isRunning) {
                try {
                    // Listeners stop before the management deployment is torn down; the ticker and
                    // delegate are released afterwards.
                    server.stop()
                    stopManageApplication()
                    isRunning = false
                    ticker.stop()
                    // The delegate is closed only if its runtime type implements AutoCloseable.
                    if (connectDelegate is AutoCloseable) {
                        (connectDelegate as AutoCloseable).close()
                    }
                    log.info { "stopped" }
                } catch (e: Exception) {
                    log.error(e) { "error starting connect server" }
                    exitProcess(1)
                }
            }
        }
    }

    private fun stopManageApplication() {
        manageManager.stop()
        manageManager.undeploy()
    }

    companion object {
        fun addTlsListeners(address: String, tlsConfig: TlsServerConfig, serverBuilder: Builder) {
            // An empty protocol list leaves the library's default enabled protocols.
            if (tlsConfig.protocols.isNotEmpty()) {
                serverBuilder.setSocketOption(
                    Options.SSL_ENABLED_PROTOCOLS,
                    Sequence.of(tlsConfig.protocols)
                )
            }
            // Null ciphers likewise keep the default cipher suites.
            if (tlsConfig.ciphers != null) {
                serverBuilder.setSocketOption(
                    Options.SSL_ENABLED_CIPHER_SUITES,
                    Sequence.of(tlsConfig.ciphers)
                )
            }
            // REQUIRED makes the TLS handshake reject clients without a certificate, which
            // complements the identity checks added in `configureAuthentication`.
            if (tlsConfig.needClientAuthentication) {
                serverBuilder.setSocketOption(
                    Options.SSL_CLIENT_AUTH_MODE,
                    SslClientAuthMode.REQUIRED
                )
            }
            val sslContext = TlsContextLoader.createSSLContext(tlsConfig)

            // Adds one HTTPS listener per resolved endpoint, all sharing the same SSLContext.
            for (endpoint in TcpConnectServer.getBindingEndpoints(address, tlsConfig.port)) {
                serverBuilder.addHttpsListener(endpoint.port, endpoint.address.hostAddress, sslContext)
            }
        }

        fun addClearTextListeners(address: String, port: Int, serverBuilder: Builder) {
            // Adds one plain HTTP listener per endpoint resolved from the address and port.
            for (endpoint in TcpConnectServer.getBindingEndpoints(address, port)) {
                serverBuilder.addHttpListener(endpoint.port, endpoint.address.hostAddress)
            }
        }

        private val log = KotlinLogging.logger("server")
        /**
         * Serves as both the servlet deployment's context path and the PathHandler prefix, so the
         * two stay consistent.
         */
        private const val MANAGE_PATH = "/manage"
    }
}
