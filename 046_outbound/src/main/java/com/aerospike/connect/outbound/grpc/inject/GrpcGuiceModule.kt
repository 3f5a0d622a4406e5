/*
 * Guice module that binds ManageServerConfig to the server config's manageServer instance.
 */
package com.aerospike.connect.outbound.grpc.inject

import com.aerospike.connect.metrics.manage.config.ManageServerConfig
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.google.inject.AbstractModule

class GrpcGuiceModule(private val serverConfig: ConnectServerConfig) : AbstractModule() {
    override fun configure() {
        bindManageServer()
    }

    private fun bindManageServer() {
        // The binding is made only when manageServerEnabled() is true; otherwise this module binds
        // nothing.
        if (serverConfig.manageServerEnabled()) {
            bind(ManageServerConfig::class.java).toInstance(serverConfig.manageServer)
        }
    }
}
