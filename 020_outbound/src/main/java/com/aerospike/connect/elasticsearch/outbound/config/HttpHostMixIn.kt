package com.aerospike.connect.elasticsearch.outbound.config

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

// Jackson mix-in supplying a creator for HttpHost
abstract class HttpHostMixIn @JsonCreator constructor(
    @JsonProperty("hostname") hostname: String,
    @JsonProperty("port") port: Int,
    @JsonProperty("scheme") scheme: String
)
