/*
 * Runs an embedded Undertow server that serves the manage servlet application under the /manage
 * path prefix. The server is built lazily on its first start: the build adds clear-text and TLS
 * listeners from the config and deploys the servlet application. Start and stop are serialized on
 * the instance lock, and the running flag makes repeated calls do nothing.
 */
package com.aerospike.connect.metrics.manage.server

import com.aerospike.connect.metrics.manage.app.ManageApplication
import com.aerospike.connect.metrics.manage.config.ManageServerConfig
import com.aerospike.connect.tls.reload.SSLContextFactory
import com.google.inject.Injector
import io.undertow.Undertow
import io.undertow.UndertowOptions
import io.undertow.server.HttpHandler
import io.undertow.server.handlers.PathHandler
import io.undertow.servlet.api.DeploymentManager
import io.undertow.servlet.api.ServletContainer
import jakarta.inject.Inject
import mu.KotlinLogging
import org.xnio.Options

class ManageServer @Inject constructor(
    private val serverConfig: ManageServerConfig,
    private val injector: Injector,
    private val sslContextFactory: SSLContextFactory,
) {
    private var isRunning: Boolean = false
    /**
     * Set by startManageApplication during the lazy server build; stop reads it only when
     * isRunning is true, and by then it has been set.
     */
    private lateinit var manageManager: DeploymentManager

    /**
     * First touched by start, so deploying and starting the servlet application happens before
     * server.start opens the listeners.
     */
    private val server: Undertow by lazy {
        val serverBuilder = Undertow.builder()
            .setIoThreads(1)
            .setDirectBuffers(true)
            .setSocketOption(Options.REUSE_ADDRESSES, true)

        val serverNamePrefix = "manage-server "
        if (serverConfig.isClearTextEnabled) {
            serverBuilder.addClearTextListeners(serverConfig.addresses, serverConfig.ports, serverNamePrefix)
        }

        if (serverConfig.isTlsEnabled) {
            // Assumes tls is non-null whenever TLS is enabled; if it is null, the build throws
            // here.
            serverBuilder.addTlsListeners(serverConfig.addresses, serverConfig.tls!!, sslContextFactory, serverNamePrefix)
        }

        serverBuilder.setServerOption(UndertowOptions.ENABLE_HTTP2, true)

        val manageHttpHandler = startManageApplication()

        val pathHandler = PathHandler().apply {
            addPrefixPath(MANAGE_PATH, manageHttpHandler)
        }
        serverBuilder.setHandler(pathHandler)

        serverBuilder.build()
    }

    private fun startManageApplication(): HttpHandler {
        val deployment = ManageApplication.createManageDeployment(MANAGE_PATH, injector)
        val container = ServletContainer.Factory.newInstance()
        manageManager = container.addDeployment(deployment)
        manageManager.deploy()
        return manageManager.start()
    }

    /**
     * Only a call made while stopped starts the server; later calls do nothing until stop resets
     * the flag.
     */
    fun start() = synchronized(this) {
        if (!isRunning) {
            log.info { "starting manage-server" }
            server.start()
            isRunning = true
        }
    }

    fun stop() = synchronized(this) {
        if (isRunning) {
            log.info { "stopping manage-server" }
            // Listeners close first, so no new requests reach the deployment while it is being
            // stopped and undeployed.
            server.stop()
            manageManager.stop()
            manageManager.undeploy()
            isRunning = false
        }
    }

    companion object {
        private val log = KotlinLogging.logger {}

        private const val MANAGE_PATH = "/manage"
    }
}
