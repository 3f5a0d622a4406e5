/*
 * Guice module wiring the inbound connector: it installs serde and TLS modules and binds the
 * reader, an eager AerospikeService and a map from source name to SourceInfo. Each configured
 * source gets its own child injector of the parent, holding its extra modules, config and
 * transformer class, so sources can bind different transformers. Construction fails unless every
 * topic to process names a configured source.
 */
package com.aerospike.connect.inbound

import com.aerospike.connect.inbound.aerospike.AerospikeService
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

    private var workingDir: String = ""

    init {
        // Every topic to process must have a configured source.
        val nonConfiguredSources = topicsToProcess - configuredSources.keys.map { it.sourceName }.toSet()
        check(nonConfiguredSources.isEmpty()) {
            "found unknown sources: $nonConfiguredSources"
        }
    }

    override fun configure() {
        install(SerdeGuiceModule())
        install(TlsGuiceModule())
        bind(AerospikeReader::class.java).to(DefaultAerospikeReader::class.java).`in`(Singleton::class.java)
        bindSourceNameSourceInfo()
        bind(AerospikeService::class.java).asEagerSingleton()
    }

    @Provides
    fun getFilePathResolver(): FilePathResolver {
        return FilePathResolver(workingDir)
    }

    @Provides
    @Singleton
    @Inject
    @Suppress("unused")
    private fun getSourceWiseInjectors(parentInjector: Injector): Map<SourceInfo, Injector> =
        configuredSources.mapValues { (sourceInfo, config) ->
            parentInjector.createChildInjector(
                object : AbstractModule() {
                    override fun configure() {
                        // Source-specific modules go in first, and a source with no entry in
                        // sourceModules installs none.
                        sourceModules[sourceInfo]?.forEach(::install)

                        bind(InboundMessageTransformerConfig::class.java)
                            .toInstance(config.inboundMessageTransformerConfig)
                        bind(InboundMessageTransformer::class.java)
                            .to(config.inboundMessageTransformerConfig.inboundMessageTransformerClass)
                        bind(InboundSourceConfig::class.java).toInstance(config)
                    }
                },
            )
        }

    private fun bindSourceNameSourceInfo() {
        // Keys are source names, so two configured sources sharing a name would make MapBinder
        // reject the duplicate key.
        val binder = MapBinder.newMapBinder(binder(), String::class.java, SourceInfo::class.java)
        configuredSources.forEach {
            binder.addBinding(it.key.sourceName).toInstance(it.key)
        }
    }
}
