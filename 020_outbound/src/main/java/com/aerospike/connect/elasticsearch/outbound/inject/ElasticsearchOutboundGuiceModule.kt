/*
 * Builds the Guice wiring for the Elasticsearch outbound side from one ready-made
 * ElasticsearchOutboundConfig. configure installs the shared OutboundGuiceModule with the
 * Elasticsearch dispatcher and metadata generator classes. Two provider methods expose that config
 * and its client section as singletons.
 */
package com.aerospike.connect.elasticsearch.outbound.inject

import com.aerospike.connect.elasticsearch.outbound.config.ElasticsearchClientConfig
import com.aerospike.connect.elasticsearch.outbound.config.ElasticsearchOutboundConfig
import com.aerospike.connect.elasticsearch.outbound.dispatcher.ElasticsearchOutboundDispatcher
import com.aerospike.connect.elasticsearch.outbound.parser.ElasticsearchOutboundMetadataGenerator
import com.aerospike.connect.outbound.inject.OutboundGuiceModule
import com.google.inject.AbstractModule
import com.google.inject.Provides
import jakarta.inject.Inject
import jakarta.inject.Singleton

class ElasticsearchOutboundGuiceModule(
    private val config: ElasticsearchOutboundConfig,
) : AbstractModule() {

    override fun configure() {
        install(OutboundGuiceModule(
            config,
            ElasticsearchOutboundDispatcher::class.java,
            ElasticsearchOutboundMetadataGenerator::class.java,
        ))
    }

    @Provides
    @Singleton
    @Inject
    fun config(): ElasticsearchOutboundConfig {
        return config
    }

    @Provides
    @Singleton
    @Inject
    fun esClientConfig(): ElasticsearchClientConfig {
        // Returns the client section nested in the same config object, so both bindings come from
        // one instance.
        return config.elasticsearchClientConfig
    }
}
