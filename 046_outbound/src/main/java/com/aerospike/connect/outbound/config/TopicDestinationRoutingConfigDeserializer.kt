/*
 * Registers Jackson deserializers for the routing config classes on a module supplied by the
 * caller. addDeserializers first checks that its own list of type names matches the subtype names
 * declared on RoutingConfig, and reads the type-info property name from RoutingConfig. It then
 * builds one private mapper, shared by the five generic deserializers, that holds the injectable
 * values and the StringTransform deserializer. Each generic deserializer writes its fixed subtype
 * name under that property, and the given type under "type", before reading.
 * "static-multi-destination" uses its own deserializer instead, and "custom" and "skip" pass the
 * check but get no deserializer here.
 */
package com.aerospike.connect.outbound.config

import com.aerospike.connect.outbound.router.BinValueOutboundRoutingConfig
import com.aerospike.connect.outbound.router.NamespaceOutboundRoutingConfig
import com.aerospike.connect.outbound.router.PathOutboundRoutingConfig
import com.aerospike.connect.outbound.router.RoutingConfig
import com.aerospike.connect.outbound.router.SetNameOutboundRoutingConfig
import com.aerospike.connect.outbound.router.StaticMultiDestinationRoutingConfig
import com.aerospike.connect.outbound.router.StaticOutboundRoutingConfig
import com.aerospike.connect.outbound.router.transforms.StringTransform
import com.aerospike.connect.outbound.router.transforms.StringTransformDeserializer
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.databind.InjectableValues
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.module.kotlin.KotlinModule

class TopicDestinationRoutingConfigDeserializer {
    companion object {
        /**
         * This method adds the deserializers for the routing configs
         *
         * bin
         * namespace
         * path
         * set
         * static
         * static-multi-destination
         */
        fun addDeserializers(module: SimpleModule, injectableValues: Map<String, Any?> = emptyMap(),  type: String = "topic") {
            // Runs before any registration, so a mismatch between RoutingConfig's subtypes and the
            // list below throws and leaves the module untouched.
            assertAllDeserializersImplemented()
            // This is the property under which each generic deserializer writes its subtype name
            // ("bin", "namespace", and so on).
            val propertyName = getTypeInfoProperty()
            // Because the routing deserializers are not registered on this mapper, reading into a
            // config class goes through Jackson's annotation-driven handling and does not call
            // back into the same deserializer.
            val mapper = createMapper()
            val iv = InjectableValues.Std()
            // Each map entry becomes an injectable value under its key, and null values are passed
            // on unchanged.
            for (it in injectableValues) {
                iv.addValue(it.key, it.value)
            }
            // Only configs read through this mapper see the injected values; the
            // static-multi-destination deserializer reads with the parser's own codec.
            mapper.setInjectableValues(iv)
            // For example, with the default type, the input {"x":1} is read as {"x":1,
            // <property>:"bin", "type":"topic"}.
            module.addDeserializer(
                    BinValueOutboundRoutingConfig::class.java,
                    OutboundRoutingConfigDeserializer(
                            BinValueOutboundRoutingConfig::class.java,
                            propertyName,
                            "bin",
                            type,
                            mapper
                    )
            )
            module.addDeserializer(
                    NamespaceOutboundRoutingConfig::class.java,
                    OutboundRoutingConfigDeserializer(
                            NamespaceOutboundRoutingConfig::class.java,
                            propertyName,
                            "namespace",
                            type,
                            mapper
                    )
            )
            module.addDeserializer(
                    PathOutboundRoutingConfig::class.java,
                    OutboundRoutingConfigDeserializer(
                            PathOutboundRoutingConfig::class.java,
                            propertyName,
                            "path",
                            type,
                            mapper
                    )
            )
            module.addDeserializer(
                    SetNameOutboundRoutingConfig::class.java,
                    OutboundRoutingConfigDeserializer(
                            SetNameOutboundRoutingConfig::class.java,
                            propertyName,
                            "set",
                            type,
                            mapper
                    )
            )
            module.addDeserializer(
                    StaticOutboundRoutingConfig::class.java,
                    OutboundRoutingConfigDeserializer(
                            StaticOutboundRoutingConfig::class.java,
                            propertyName,
                            "static",
                            type,
                            mapper
                    )
            )
            // Needs no property name, type or mapper, because this deserializer adds no fields and
            // rejects any property other than "destinations".
            module.addDeserializer(
                    StaticMultiDestinationRoutingConfig::class.java,
                    StaticMultiDestinationRoutingConfigDeserializer()
            )
        }

        /**
         * A plain mapper that knows only StringTransform and Kotlin classes. Kotlin constructor
         * binding lets the config classes be built from their JSON fields.
         */
        private fun createMapper(): ObjectMapper {
            val mapper = ObjectMapper()
            val module = SimpleModule()
            module.addDeserializer(StringTransform::class.java, StringTransformDeserializer())
            mapper.registerModules(
                module,
                KotlinModule.Builder()
                    .build()
            )
            return mapper
        }

        /**
         * Checks in both directions. If RoutingConfig declared a subtype "foo", then unimplemented
         * is [foo] and the call throws. If "skip" were dropped from the annotation, the second
         * check throws instead.
         */
        private fun assertAllDeserializersImplemented() {
            val implementedDeserializers = setOf(
                "bin",
                "namespace",
                "path",
                "set",
                "static",
                "static-multi-destination",
                "custom",
                "skip"
            )
            // Converting to a set means a name declared twice in the annotation is counted once.
            val jsonSubTypeNames = getJsonSubtypeNames().toSet()
            val unimplemented = jsonSubTypeNames.filterNot {
                it in implementedDeserializers
            }
            if (unimplemented.isNotEmpty()) {
                throw Exception("Deserializers not implemented for RoutingConfig property $unimplemented")
            }
            // Also fail for names listed here that RoutingConfig does not declare as subtypes.
            val deliberatelyUnimplemented = implementedDeserializers.filterNot { it in jsonSubTypeNames }
            if (deliberatelyUnimplemented.isNotEmpty()) {
                throw Exception("Deserializers implemented for unknown RoutingConfig properties $deliberatelyUnimplemented")
            }
        }

        private fun getJsonSubtypeNames(): List<String> = jsonSubtypes.value.map { it.name }

        /**
         * Reads the annotation again on each access, and throws when RoutingConfig has no
         * JsonSubTypes.
         */
        private val jsonSubtypes: JsonSubTypes
            get() {
                return RoutingConfig::class.java.getAnnotation(JsonSubTypes::class.java)
                    ?: throw Exception("JsonSubTypes annotations missing on RoutingConfig")
            }

        private fun getTypeInfoProperty() = RoutingConfig::class.java.getAnnotation(JsonTypeInfo::class.java)?.property
            ?: throw Exception("JsonTypeInfo annotation missing on RoutingConfig")
    }
}
