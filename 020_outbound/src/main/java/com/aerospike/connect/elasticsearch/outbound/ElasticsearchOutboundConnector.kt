/*
 * Command-line entry point for a connector that publishes Aerospike record changes to
 * Elasticsearch. Constructing it registers ElasticsearchDefaultXdrInitializer as the default
 * initializer, so that one is in place when start later parses the config. The config-parsing
 * Jackson module extends the base one with HttpHost and Node mix-ins, topic routing deserializers
 * and format config deserializers. Those format deserializers fill in Elasticsearch defaults and
 * then delegate to a separate ObjectMapper. The allowed format and routing classes come from
 * ElasticsearchOutboundConfig, and close shuts down the client held by the injector.
 */
package com.aerospike.connect.elasticsearch.outbound

import co.elastic.clients.elasticsearch._types.Refresh
import co.elastic.clients.elasticsearch._types.VersionType
import co.elastic.clients.elasticsearch._types.WaitForActiveShards

import com.aerospike.connect.elasticsearch.outbound.config.ElasticsearchOutboundConfig
import com.aerospike.connect.elasticsearch.outbound.config.HttpHostMixIn
import com.aerospike.connect.elasticsearch.outbound.config.NodeMixIn
import com.aerospike.connect.elasticsearch.outbound.config.RefreshDeserializer
import com.aerospike.connect.elasticsearch.outbound.config.VersionTypeDeserializer
import com.aerospike.connect.elasticsearch.outbound.config.WaitForActiveShardsDeserializer
import com.aerospike.connect.elasticsearch.outbound.connection.ElasticsearchClient
import com.aerospike.connect.elasticsearch.outbound.inject.ElasticsearchOutboundGuiceModule
import com.aerospike.connect.io.FilePathResolver
import com.aerospike.connect.outbound.ChangeNotificationRecord
import com.aerospike.connect.outbound.config.DefaultXdrExchangeProcessingConfigInitializer
import com.aerospike.connect.outbound.config.TopicDestinationRoutingConfigDeserializer
import com.aerospike.connect.outbound.elasticsearch.ElasticsearchOutboundRoute
import com.aerospike.connect.outbound.format.MissingTypeIdFormatConfig
import com.aerospike.connect.outbound.format.OutboundFormatConfigJsonModuleProvider
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.router.transforms.StringTransform
import com.aerospike.connect.outbound.router.transforms.StringTransformDeserializer
import com.aerospike.connect.outbound.routing.OutboundRoute
import com.aerospike.connect.outbound.routing.Router
import com.aerospike.connect.outbound.server.OutboundConnector
import com.aerospike.connect.serde.FileResolvingDeserializer
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.google.inject.Module

import java.io.File

import org.apache.http.HttpHost
import org.elasticsearch.client.Node

import picocli.CommandLine

/**
 * Picocli reads this annotation for the command name and help description.
 */
@CommandLine.Command(
        name = "aerospike-elasticsearch-outbound",
        description = ["publishes aerospike record updates to Elasticsearch"])
class ElasticsearchOutboundConnector
    : OutboundConnector<ElasticsearchOutboundConfig>() {

    init {
        // Runs during construction, before main calls start. Passing this lets the initializer
        // build its ObjectMapper from getConfigParsingJsonModule.
        DefaultXdrExchangeProcessingConfigInitializer.setDefaultInitializer(ElasticsearchDefaultXdrInitializer(this))
    }

    override val outboundConfigClass: Class<ElasticsearchOutboundConfig> = ElasticsearchOutboundConfig::class.java

    override fun getOutboundServerGuiceModules(config: ElasticsearchOutboundConfig): List<Module> {
        return listOf(ElasticsearchOutboundGuiceModule(config))
    }

    override fun getConfigParsingJsonModule(): SimpleModule {
        // The base module is extended rather than replaced, so every deserializer the base
        // connector registers stays in effect.
        val superModule = super.getConfigParsingJsonModule()
        // Mix-ins supply Jackson annotations for the HttpHost and Node client classes, so host and
        // node entries in the config can be read into them.
        superModule.setMixInAnnotation(HttpHost::class.java, HttpHostMixIn::class.java)
        superModule.setMixInAnnotation(Node::class.java, NodeMixIn::class.java)
        // Adds the shared topic destination routing deserializers to the module, passing the
        // parser injectables and the "index" name.
        TopicDestinationRoutingConfigDeserializer.addDeserializers(
                superModule, objectParserInjectables, "index")
        // The working directory is passed so that file paths inside format configs resolve
        // relative to it.
        configureElasticsearchSpecificDeserializers(superModule, this.workingDirectory)
        return superModule
    }

    override fun getValidCustomFormatMetadataClasses(): List<Class<out OutboundMetadata>> {
        return ElasticsearchOutboundConfig.validCustomFormatMetadataClasses
    }

    override fun getValidCustomRoutingClasses(): List<Class<*>> {
        // An unchecked cast widens the config's list type to the base class's signature.
        return ElasticsearchOutboundConfig.validCustomRoutingClasses as List<Class<*>>
    }


    override fun getValidInbuiltFormats(): List<Class<out OutboundMessageFormatConfig>> {
        return ElasticsearchOutboundConfig.validInbuiltFormatClasses
    }

    override fun getValidInbuiltPayloadFormats(): List<Class<out OutboundMessageFormatConfig>> {
        return ElasticsearchOutboundConfig.validInbuiltPayloadFormatClasses
    }

    override fun close() {
        // Closes the ElasticsearchClient that the injector provides.
        injector.getInstance(ElasticsearchClient::class.java).close()
    }

    companion object {

        /**
         * Registers one Elasticsearch format deserializer for every JSON subtype the provider
         * lists, and one for MissingTypeIdFormatConfig. It also registers deserializers for the
         * Refresh, VersionType and WaitForActiveShards client types.
         */
        fun configureElasticsearchSpecificDeserializers(module: SimpleModule,
                                                        workingDir: File) {
            // All of the registered deserializers share one mapper. That mapper does not contain
            // the deserializers registered here, so their delegated readValue calls do not loop
            // back into them.
            val objectMapper = getObjectMapper(workingDir)

            for (subType in OutboundFormatConfigJsonModuleProvider.getJsonSubtypes()) {
                @Suppress("UNCHECKED_CAST")
                module.addDeserializer(subType.value.java as Class<OutboundMessageFormatConfig>,
                        ElasticsearchOutboundMessageFormatConfigDeserializer(objectMapper))
            }

            @Suppress("UNCHECKED_CAST")
            module.addDeserializer(MissingTypeIdFormatConfig::class.java,
                    ElasticsearchOutboundMessageFormatConfigDeserializer(objectMapper) as JsonDeserializer<MissingTypeIdFormatConfig>)
            module.addDeserializer(Refresh::class.java, RefreshDeserializer)
            module.addDeserializer(VersionType::class.java, VersionTypeDeserializer)
            module.addDeserializer(WaitForActiveShards::class.java, WaitForActiveShardsDeserializer)
        }

        private fun getObjectMapper(workingDir: File): ObjectMapper {
            // Builds a standalone mapper that handles StringTransform values, resolves File values
            // against the working directory's absolute path, and supports Kotlin classes. It also
            // registers the provider's format config modules.
            val mapper = ObjectMapper()
            val module = SimpleModule()
            module.addDeserializer(StringTransform::class.java, StringTransformDeserializer())
            module.addDeserializer(File::class.java, FileResolvingDeserializer(FilePathResolver(workingDir.absolutePath)))
            // Holding the modules in a set drops duplicates before they are registered together.
            val objectMapperModules = mutableSetOf<com.fasterxml.jackson.databind.Module>(module, KotlinModule.Builder().build())
            objectMapperModules.addAll(OutboundFormatConfigJsonModuleProvider(workingDir).get())
            mapper.registerModules(objectMapperModules)
            return mapper
        }

        /**
         * Sends every record to the same "bulk-request" route. Its equals returns true for any
         * argument and its hashCode depends only on the class, so all instances compare equal and
         * hash alike.
         */
        class ElasticsearchDummyRouter: Router<String> {

            override fun equals(other: Any?): Boolean {
                return true
            }

            override fun hashCode(): Int {
                return this.javaClass.hashCode()
            }

            override fun getRoute(record: ChangeNotificationRecord): OutboundRoute<String> {
                return ElasticsearchOutboundRoute("bulk-request")
            }
        }
    }
}

fun main(args: Array<String>) {
    // Builds the connector, which registers the default initializer, then starts it with the
    // command-line arguments.
    ElasticsearchOutboundConnector().start(args)
}
