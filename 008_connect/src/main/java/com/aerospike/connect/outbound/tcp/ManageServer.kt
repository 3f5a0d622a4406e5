/*
 * Runs an Undertow server for the connector's management endpoints, serving a servlet deployment
 * under /manage over clear-text and/or TLS listeners taken from ManageServerConfig. The server is
 * built lazily on the first start(), and building it also deploys and starts the manage
 * application, which sets manageManager. start() and stop() are synchronized and guarded by
 * isRunning, so repeated calls to either are no-ops.
 */
package com.aerospike.connect.outbound.tcp

import com.aerospike.connect.outbound.server.HttpConnectServer
import com.aerospike.connect.outbound.server.ManageServerConfig
import com.aerospike.connect.outbound.server.manage.app.ManageApplication
import com.aerospike.connect.tls.reload.SSLContextFactory
import com.google.inject.Injector
import io.undertow.Undertow
import io.undertow.UndertowOptions
import io.undertow.server.HttpHandler
import io.undertow.server.handlers.PathHandler
import io.undertow.servlet.api.DeploymentManager
import io.undertow.servlet.api.ServletContainer
import javax.inject.Inject
import kotlin.LazyThreadSafetyMode
import mu.KotlinLogging
import org.xnio.Options

class ManageServer @Inject constructor (
  private val serverConfig: ManageServerConfig,
  private val injector: Injector,
  private val sslContextFactory: SSLContextFactory) {

  private var isRunning = false
  private val server by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    val serverBuilder = Undertow.builder()
      .setIoThreads(1)
      .setDirectBuffers(true)
      .setSocketOption(Options.REUSE_ADDRESSES, true)

    if (serverConfig.isClearTextEnabled) {
      HttpConnectServer.addClearTextListeners(
        serverConfig.addresses,
        serverConfig.ports,
        serverBuilder)
    }

    // tls must be non-null whenever TLS is enabled, or the !! below throws NullPointerException.
    if (serverConfig.isTlsEnabled) {
      HttpConnectServer.addTlsListeners(serverConfig.addresses,
        serverConfig.tls!!,
        serverBuilder,
        sslContextFactory)
    }

    serverBuilder.setServerOption(UndertowOptions.ENABLE_HTTP2, true)

    val manageHttpHandler: HttpHandler = startManageApplication()

    val pathHandler = PathHandler()
    // Only paths under /manage reach the application; anything else goes to PathHandler's default
    // handler, which answers 404.
    pathHandler.addPrefixPath(MANAGE_PATH, manageHttpHandler)

    serverBuilder.setHandler(pathHandler)

    serverBuilder.build()
  }

  private lateinit var manageManager: DeploymentManager

  private fun startManageApplication(): HttpHandler {
    log.info { "starting manage server at ${serverConfig.addresses}" }

    // start the HTTP endpoints for /manage
    val deployment = ManageApplication.createManageDeployment(MANAGE_PATH, injector)
    // The deployment manager is kept so stop() can stop and undeploy it.
    manageManager = ServletContainer.Factory.newInstance().addDeployment(deployment)
    manageManager.deploy()
    return manageManager.start()
  }

  @Synchronized
  fun start() {
    if (!isRunning) {
      server.start()
      isRunning = true
    }
  }

  @Synchronized
  fun stop() {
    if (isRunning) {
      server.stop()
      // manageManager is initialized here because isRunning can only be true after server was
      // built, and building it ran startManageApplication.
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
