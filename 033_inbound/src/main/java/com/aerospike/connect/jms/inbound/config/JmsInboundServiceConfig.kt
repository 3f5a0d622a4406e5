/*
 * Holds the service settings: a manage-server config read from JSON key 'manage', and a cluster
 * name that defaults to AboutConnector.name; validation checks only the manage config.
 */
package com.aerospike.connect.jms.inbound.config

import com.aerospike.connect.logging.AboutConnector
import com.aerospike.connect.metrics.manage.config.ManageServerConfig
import com.fasterxml.jackson.annotation.JsonProperty

data class JmsInboundServiceConfig (
    @JsonProperty("manage")
    val manageServerConfig: ManageServerConfig,
    @JsonProperty("cluster-name")
    val clusterName: String = AboutConnector.name
) {
    fun validate() {
        manageServerConfig.validate()
    }
}
