package com.aerospike.connect.elasticsearch.outbound.config

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import org.apache.http.HttpHost
import org.elasticsearch.client.Node

// Jackson mix-in supplying a creator for Node
abstract class NodeMixIn @JsonCreator constructor(
    @JsonProperty("host") host: HttpHost,
    @JsonProperty("boundHosts") boundHosts: Set<HttpHost>,
    @JsonProperty("name") name: String,
    @JsonProperty("version") version: String,
    @JsonProperty("roles") roles: Node.Roles,
    @JsonProperty("attributes") attributes: Map<String, List<String>>
)
