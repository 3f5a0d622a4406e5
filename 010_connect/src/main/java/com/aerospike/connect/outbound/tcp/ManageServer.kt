/*
 * Runs an Undertow HTTP server that serves a servlet-based management application under the
 * /manage path prefix. The server is built on the first start: it adds clear-text and TLS
 * listeners as the config enables them and turns on HTTP/2. Building also deploys and starts the
 * servlet deployment, whose handler is mounted behind a PathHandler. start and stop are
 * synchronized on the instance and guarded by isRunning, so a repeated call of either does
 * nothing.
 */
package com.aerospike.connect.outbound.tcp

import com.aerospike.connect.outbound.server.HttpConnectServer
import com.aerospike.connect.outbound.server.ManageServerConfig
import com.aerospike.connect.outbound.server.manage.app.ManageApplication
import com.google.inject.Injector
import io.undertow.Undertow
import io.undertow.UndertowOptions
import io.undertow.server.HttpHandler
import io.undertow.server.handlers.PathHandler
import io.undertow.servlet.api.DeploymentManager
import io.undertow.servlet.api.ServletContainer
import javax.inject.Inject
import mu.KotlinLogging

class ManageServer @Inject constructor(
    private val serverConfig: ManageServerConfig,
    private val injector: Injector
) {

    private lateinit var manageManager: DeploymentManager
    private var isRunning = false

    /**
     * Built at most once, when start first reads it; the synchronized lazy mode keeps concurrent
     * first access from deploying the application twice.
     */
    private val server: Undertow by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val serverBuilder = Undertow.builder()
            .setIoThreads(1)
            .setDirectBuffers(true)

        if (serverConfig.isClearTextEnabled) {
            HttpConnectServer.addClearTextListeners(serverConfig.address, serverConfig.port!!, serverBuilder)
        }

        if (serverConfig.isTlsEnabled) {
            HttpConnectServer.addTlsListeners(serverConfig.address, serverConfig.tls!!, serverBuilder)
        }

        serverBuilder.setServerOption(UndertowOptions.ENABLE_HTTP2, true)

        val manageHttpHandler = startManageApplication()
        val pathHandler = PathHandler()
        pathHandler.addPrefixPath(MANAGE_PATH, manageHttpHandler)
        serverBuilder.setHandler(pathHandler)
        serverBuilder.build()
    }

    /**
     * Sets manageManager as a side effect. stop relies on it being set, which holds because stop
     * acts only after start has forced the lazy server.
     */
    private fun startManageApplication(): HttpHandler {
        ManageServer.log.info { "starting manage server at ${serverConfig.address}" }
        val deployment = ManageApplication.createManageDeployment(MANAGE_PATH, injector)
        val container = ServletContainer.Factory.newInstance()
        manageManager = container.addDeployment(deployment)
        manageManager.deploy()
        return manageManager.start()
    }

    fun start() {
        synchronized(this) {
            if (!isRunning) {
                server.start()
                isRunning = true
            }
        }
    }

    fun stop() {
        synchronized(this) {
            if (isRunning) {
                server.stop()
                // The listeners are closed first, and only then is the deployment stopped and
                // undeployed.
                manageManager.stop()
                manageManager.undeploy()
                isRunning = false
            }
        }
    }

    companion object {
        private const val MANAGE_PATH = "/manage"
        private val log = KotlinLogging.logger {}
    }
}
