/*
 * Declares what a connector's configuration provides: server settings, logging, a processing
 * configuration keyed by port, and dispatch configurations looked up by port, namespace and
 * optional set.
 */
package com.aerospike.connect.outbound.config

import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.outbound.server.ConnectServerConfig
import com.google.inject.Module

interface OutboundConfig : XdrExchangeProcessingConfig {

    val service: ConnectServerConfig

    val portBasedRecordProcessingConfig: Map<Int, XdrExchangeProcessingConfig>

    val logging: LoggingConfig

    fun getXdrExchangeDispatchConfig(
        port: Int,
        namespace: String,
        set: String? = null
    ): Array<XdrExchangeDispatchConfig>

    /**
     * Modules a connector adds to each record injector.
     */
    fun getRecordInjectorModules(): List<Module> = emptyList()
}
