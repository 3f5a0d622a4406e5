/*
 * Builds the XDR proxy's Guice bindings from one XdrProxyConfig. It installs the outbound module
 * with the proxy dispatcher and a metadata generator that adds no metadata, then installs the
 * Aerospike client module and binds the reader and service. Both provider methods trace back to
 * the constructor's config, so its aerospikeClient section is the one injected everywhere.
 */
package com.aerospike.connect.xdr.proxy.inject

import com.aerospike.connect.aerospike.config.AerospikeClientConfig
import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.inbound.AerospikeReader
import com.aerospike.connect.inbound.DefaultAerospikeReader
import com.aerospike.connect.inbound.aerospike.AerospikeService
import com.aerospike.connect.inject.AerospikeGuiceModule
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.inject.OutboundGuiceModule
import com.aerospike.connect.outbound.parser.EmptyOutboundMetadata
import com.aerospike.connect.outbound.transformer.OutboundMetadataGenerator
import com.aerospike.connect.xdr.proxy.config.XdrProxyConfig
import com.aerospike.connect.xdr.proxy.dispatcher.XdrProxyDispatcher
import com.google.inject.AbstractModule
import com.google.inject.Provides
import jakarta.inject.Inject
import jakarta.inject.Singleton

class XdrProxyGuiceModule(
    private val config: XdrProxyConfig,
) : AbstractModule() {

    override fun configure() {
        install(
            OutboundGuiceModule(
                config,
                XdrProxyDispatcher::class.java,
                XdrProxyOutboundMetadataGenerator::class.java /* a no-op generator */
            )
        )
        install(
            AerospikeGuiceModule(config.aerospikeClient))
        // Singleton scope makes every injection point share one DefaultAerospikeReader.
        bind(AerospikeReader::class.java).to(DefaultAerospikeReader::class.java).`in`(Singleton::class.java)

        // AerospikeService is built as soon as the injector is created, not on first use.
        bind(AerospikeService::class.java).asEagerSingleton()
    }

    /**
     * Configuration instance provider
     */
    @Provides
    @Singleton
    @Inject
    fun config(): XdrProxyConfig {
        return config
    }

    @Provides
    @Singleton
    @Inject
    fun aerospikeConfig(config: XdrProxyConfig): AerospikeClientConfig {
        // Comes from the provided XdrProxyConfig, which is the constructor's config.
        return config.aerospikeClient
    }

    private class XdrProxyOutboundMetadataGenerator : OutboundMetadataGenerator {
        override fun getOutboundMetadata(xdrRecordMetadata: XdrRecordMetadata, destinationItemKey: Any?): OutboundMetadata {
            // Both arguments are ignored, so every record gets the same shared empty metadata.
            return EmptyOutboundMetadata.INSTANCE
        }
    }
}
