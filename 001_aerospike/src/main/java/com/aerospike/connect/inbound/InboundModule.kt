/*
 * Guice module for inbound sources. At construction it rejects topic names that have no configured
 * source. It then binds the shared serde, TLS and reader services and a map from source name to
 * SourceInfo. It also provides one child injector per configured source, which adds that source's
 * own modules, its transformer config, its transformer class and its source config.
 */
package com.aerospike.connect.inbound

import com.aerospike.connect.inbound.config.InboundSourceConfig
import com.aerospike.connect.inbound.config.SourceInfo
import com.aerospike.connect.inbound.model.InboundMessageTransformerConfig
import com.aerospike.connect.io.FilePathResolver
import com.aerospike.connect.serde.SerdeGuiceModule
import com.aerospike.connect.tls.inject.TlsGuiceModule
import com.google.inject.AbstractModule
import com.google.inject.Injector
import com.google.inject.Module
import com.google.inject.Provides
import com.google.inject.multibindings.MapBinder
import jakarta.inject.Inject
import jakarta.inject.Singleton

class InboundModule(
    topicsToProcess: List<String>,
    private val configuredSources: Map<SourceInfo, InboundSourceConfig>,
    private val sourceModules: Map<SourceInfo, List<Module>> = emptyMap(),
) : AbstractModule() {
    private var workingDir = ""

    init {
        // Example: topics [a, b] with only source a configured leave [b], and error throws
        // IllegalStateException "found unknown sources: [b]".
        val nonConfiguredSources = topicsToProcess.minus(configuredSources.keys.map { it.sourceName }.toSet())
        if (nonConfiguredSources.isNotEmpty()) {
            error("found unknown sources: $nonConfiguredSources")
        }
    }

    override fun configure() {
        install(SerdeGuiceModule())
        install(TlsGuiceModule())
        // One reader instance is shared by this injector and every child injector built from it.
        bind(AerospikeReader::class.java).to(DefaultAerospikeReader::class.java).`in`(Singleton::class.java)
        bindSourceNameSourceInfo()
    }

    @Provides
    fun getFilePathResolver(): FilePathResolver = FilePathResolver(workingDir)

    @Inject
    @Provides
    @Singleton
    private fun getSourceWiseInjectors(parentInjector: Injector): Map<SourceInfo, Injector> =
        configuredSources.mapValues { (sourceInfo, config) ->
            parentInjector.createChildInjector(
                object : AbstractModule() {
                    override fun configure() {
                        // A source module that binds one of the keys bound below makes Guice
                        // report a duplicate binding.
                        sourceModules[sourceInfo]?.forEach { install(it) }
                        bind(InboundMessageTransformerConfig::class.java)
                            .toInstance(config.inboundMessageTransformerConfig)
                        bind(
                            InboundMessageTransformer::class.java,
                        ).to(config.inboundMessageTransformerConfig.inboundMessageTransformerClass)
                        bind(InboundSourceConfig::class.java).toInstance(config)
                    }
                },
            )
        }

    private fun bindSourceNameSourceInfo() {
        val mapBinder =
            MapBinder.newMapBinder(binder(), String::class.java, SourceInfo::class.java)
        // Two SourceInfo keys with the same sourceName give duplicate map keys, which MapBinder
        // rejects unless duplicates are permitted.
        configuredSources.forEach {
            mapBinder
                .addBinding(it.key.sourceName)
                .toInstance(it.key)
        }
    }
}
