/*
 * Registers Jackson deserializers for five routing config subtypes on a module supplied by the
 * caller. addDeserializers first checks that the subtype names declared in RoutingConfig's
 * JsonSubTypes annotation match the five names handled here. It then reads the type-id property
 * from RoutingConfig's JsonTypeInfo annotation and builds a single mapper. Each
 * OutboundRoutingConfigDeserializer it registers gets its target class, that property name, its
 * own type name and the shared mapper. A missing annotation or a name mismatch throws before the
 * module is touched.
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

class TopicDestinationRoutingConfigDeserializer {

    companion object {

        /**
         * The three setup steps run first, so a mismatch or a missing annotation throws before any
         * addDeserializer call and leaves the module unchanged.
         */
        fun addDeserializers(module: SimpleModule) {
            assertAllDeserializersImplemented()
            val jsonTypeInfoProperty = getTypeInfoProperty()
            // One mapper is built here and shared by all five deserializers, instead of one per
            // subtype.
            val mapper = createMapper()

            // Each type name string passed below must also appear in the mapped set in
            // assertAllDeserializersImplemented, so adding a subtype means updating both places.
            module.addDeserializer(
                BinValueOutboundRoutingConfig::class.java,
                OutboundRoutingConfigDeserializer(
                    BinValueOutboundRoutingConfig::class.java,
                    jsonTypeInfoProperty,
                    "bin",
                    mapper
                )
            )
            module.addDeserializer(
                NamespaceOutboundRoutingConfig::class.java,
                OutboundRoutingConfigDeserializer(
                    NamespaceOutboundRoutingConfig::class.java,
                    jsonTypeInfoProperty,
                    "namespace",
                    mapper
                )
            )
            module.addDeserializer(
                PathOutboundRoutingConfig::class.java,
                OutboundRoutingConfigDeserializer(
                    PathOutboundRoutingConfig::class.java,
                    jsonTypeInfoProperty,
                    "path",
                    mapper
                )
            )
            module.addDeserializer(
                SetNameOutboundRoutingConfig::class.java,
                OutboundRoutingConfigDeserializer(
                    SetNameOutboundRoutingConfig::class.java,
                    jsonTypeInfoProperty,
                    "set",
                    mapper
                )
            )
            module.addDeserializer(
                StaticOutboundRoutingConfig::class.java,
                OutboundRoutingConfigDeserializer(
                    StaticOutboundRoutingConfig::class.java,
                    jsonTypeInfoProperty,
                    "static",
                    mapper
                )
            )
        }

        /**
         * The routing deserializers get this separate mapper, which carries the StringTransform
         * deserializer and Kotlin support, rather than the caller's, so deserializers added to the
         * caller's module do not reach it.
         */
        private fun createMapper(): ObjectMapper {
            val mapper = ObjectMapper()
            val module = SimpleModule()
            module.addDeserializer(StringTransform::class.java, StringTransformDeserializer())
            mapper.registerModules(module, KotlinModule())
            return mapper
        }

        // Ensures the type names handled here match the subtypes declared on RoutingConfig.
        private fun assertAllDeserializersImplemented() {
            // Must list exactly the type names registered in addDeserializers.
            val mapped = setOf("bin", "namespace", "path", "set", "static")
            // toSet collapses repeated subtype names so each one is checked only once.
            val subtypes = getJsonSubtypeNames().toSet()

            // Both directions are checked. If RoutingConfig declared an extra subtype "topic",
            // this filter yields [topic] and throws. If it dropped "static", the second filter
            // yields [static] instead.
            val notImplemented = subtypes.filter { !mapped.contains(it) }
            if (notImplemented.isNotEmpty()) {
                throw Exception("Deserializers not implemented for RoutingConfig property $notImplemented")
            }

            val extraImplemented = mapped.filter { !subtypes.contains(it) }
            if (extraImplemented.isNotEmpty()) {
                throw Exception("Deserializers implemented for unknown RoutingConfig properties $extraImplemented")
            }
        }

        private fun getJsonSubtypeNames(): List<String> {
            return getJsonSubtypes().value.map { it.name }
        }


        /**
         * Reads the annotation reflectively from RoutingConfig itself. If it is absent, setup
         * fails here rather than registering deserializers against names that were never checked.
         */
        private fun getJsonSubtypes(): JsonSubTypes {
            return RoutingConfig::class.java.getAnnotation(JsonSubTypes::class.java)
                ?: throw Exception("JsonSubTypes annotations missing on RoutingConfig")
        }

        /**
         * This property names the JSON field that carries the type id, and every registered
         * deserializer receives it.
         */
        private fun getTypeInfoProperty(): String {
            return RoutingConfig::class.java.getAnnotation(JsonTypeInfo::class.java)?.property
                ?: throw Exception("JsonTypeInfo annotation missing on RoutingConfig")
        }
    }

}
