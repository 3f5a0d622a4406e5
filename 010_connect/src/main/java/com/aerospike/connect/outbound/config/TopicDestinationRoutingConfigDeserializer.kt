/*
 * Registers one deserializer per routing config subtype on a Jackson module, each injecting its
 * fixed type name under the property named by RoutingConfig's JsonTypeInfo annotation.
 * addDeserializers reads that property name once and builds one shared inner ObjectMapper. It then
 * hands both to five OutboundRoutingConfigDeserializer instances with the names "bin",
 * "namespace", "path", "set" and "static". The inner mapper, not the caller's, binds each patched
 * tree, so it carries its own StringTransform support and Kotlin module.
 */
package com.aerospike.connect.outbound.config

import com.aerospike.connect.outbound.router.BinValueOutboundRoutingConfig
import com.aerospike.connect.outbound.router.NamespaceOutboundRoutingConfig
import com.aerospike.connect.outbound.router.PathOutboundRoutingConfig
import com.aerospike.connect.outbound.router.RoutingConfig
import com.aerospike.connect.outbound.router.SetNameOutboundRoutingConfig
import com.aerospike.connect.outbound.router.StaticOutboundRoutingConfig
import com.aerospike.connect.outbound.router.transforms.StringTransform
import com.aerospike.connect.outbound.router.transforms.StringTransformDeserializer
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.module.kotlin.KotlinModule

/**
 * Produce deserializers for each [RoutingConfig] which will inject a hard-coded type-info property value.
 *
 * The property name is taken from the [JsonTypeInfo] annotation on [RoutingConfig]; the known
 * subtype names come from its [JsonSubTypes] annotation.
 */
class TopicDestinationRoutingConfigDeserializer {

    companion object {
        /**
         * The property lookup runs first and throws if JsonTypeInfo is missing, so a misconfigured
         * RoutingConfig fails while the module is built rather than while a config is parsed.
         */
        fun addDeserializers(module: SimpleModule) {
            val propertyName = getTypeInfoProperty()
            val mapper = createMapper()
            // Each value is written into the section under the type-info property before binding.
            // For example, a section bound as SetNameOutboundRoutingConfig gains the pair
            // propertyName: "set".
            module.addDeserializer(BinValueOutboundRoutingConfig::class.java,
                OutboundRoutingConfigDeserializer(BinValueOutboundRoutingConfig::class.java, propertyName, "bin", mapper))
            module.addDeserializer(NamespaceOutboundRoutingConfig::class.java,
                OutboundRoutingConfigDeserializer(NamespaceOutboundRoutingConfig::class.java, propertyName, "namespace", mapper))
            module.addDeserializer(PathOutboundRoutingConfig::class.java,
                OutboundRoutingConfigDeserializer(PathOutboundRoutingConfig::class.java, propertyName, "path", mapper))
            module.addDeserializer(SetNameOutboundRoutingConfig::class.java,
                OutboundRoutingConfigDeserializer(SetNameOutboundRoutingConfig::class.java, propertyName, "set", mapper))
            module.addDeserializer(StaticOutboundRoutingConfig::class.java,
                OutboundRoutingConfigDeserializer(StaticOutboundRoutingConfig::class.java, propertyName, "static", mapper))
        }

        /**
         * The final read uses this separate mapper, which has none of the routing deserializers
         * registered above, so binding the patched tree does not re-enter
         * OutboundRoutingConfigDeserializer.
         */
        private fun createMapper(): ObjectMapper {
            val mapper = ObjectMapper()
            val module = SimpleModule()
            // Routing configs can hold StringTransform values, so the inner mapper needs this
            // deserializer as well.
            module.addDeserializer(StringTransform::class.java, StringTransformDeserializer())
            mapper.registerModules(module, KotlinModule())
            return mapper
        }

        private fun assertAllDeserializersImplemented() {
            val implemented = setOf("bin", "namespace", "path", "set", "static")
            val expected = getJsonSubtypeNames().toSet()

            val missing = expected.filterNot { implemented.contains(it) }
            if (missing.isNotEmpty()) {
                throw Exception("Deserializers not implemented for RoutingConfig property $missing")
            }
            val extra = implemented.filterNot { expected.contains(it) }
            if (extra.isNotEmpty()) {
                throw Exception("Deserializers implemented for unknown RoutingConfig properties $extra")
            }
        }

        private fun getJsonSubtypeNames(): List<String> {
            return getJsonSubtypes().value.map { it.name }
        }

        /**
         * getAnnotation returns null when the annotation is absent; that null is turned into an
         * exception here, so callers never receive a null subtype list.
         */
        private fun getJsonSubtypes(): JsonSubTypes {
            return RoutingConfig::class.java.getAnnotation(JsonSubTypes::class.java)
                ?: throw Exception("JsonSubTypes annotations missing on RoutingConfig")
        }

        /**
         * Throws only when the annotation itself is absent; whatever property value it declares is
         * used as is.
         */
        private fun getTypeInfoProperty(): String {
            return RoutingConfig::class.java.getAnnotation(JsonTypeInfo::class.java)?.property
                ?: throw Exception("JsonTypeInfo annotation missing on RoutingConfig")
        }
    }
}
