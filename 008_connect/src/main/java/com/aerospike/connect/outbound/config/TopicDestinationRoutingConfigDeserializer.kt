/*
 * Registers the routing-config deserializers on a Jackson module. First it uses reflection to
 * check that the subtype names in RoutingConfig's JsonSubTypes annotation match a fixed list. It
 * then reads the discriminator key from RoutingConfig's JsonTypeInfo. Each of the five
 * single-destination route classes gets an OutboundRoutingConfigDeserializer that writes its
 * subtype name under that key. All five read through one internal mapper built per call. The
 * multi-destination class gets its own deserializer, and "custom" and "skip" pass the check but
 * get no deserializer here.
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

internal class TopicDestinationRoutingConfigDeserializer {
    companion object {
        fun addDeserializers(module: SimpleModule, injectableValues: Map<String, Any> = emptyMap()) {
            // This check runs before anything is added to module, so a mismatch throws and leaves
            // the module unchanged.
            assertAllDeserializersImplemented()
            val propertyName = getTypeInfoProperty()
            val mapper = createMapper()
            // The caller's entries become the internal mapper's injectable values, available to
            // @JacksonInject for every route read through it.
            mapper.injectableValues = InjectableValues.Std().apply {
                injectableValues.forEach { (key, value) ->
                    this.addValue(key, value)
                }
            }
            // Each registration pairs a class with the subtype name it is given under the
            // discriminator key, e.g. "bin" for BinValueOutboundRoutingConfig.
            module.addDeserializer(
                BinValueOutboundRoutingConfig::class.java,
                OutboundRoutingConfigDeserializer(
                    BinValueOutboundRoutingConfig::class.java,
                    propertyName,
                    "bin",
                    mapper
                )
            )
            module.addDeserializer(
                NamespaceOutboundRoutingConfig::class.java,
                OutboundRoutingConfigDeserializer(
                    NamespaceOutboundRoutingConfig::class.java,
                    propertyName,
                    "namespace",
                    mapper
                )
            )
            module.addDeserializer(
                PathOutboundRoutingConfig::class.java,
                OutboundRoutingConfigDeserializer(
                    PathOutboundRoutingConfig::class.java,
                    propertyName,
                    "path",
                    mapper
                )
            )
            module.addDeserializer(
                SetNameOutboundRoutingConfig::class.java,
                OutboundRoutingConfigDeserializer(
                    SetNameOutboundRoutingConfig::class.java,
                    propertyName,
                    "set",
                    mapper
                )
            )
            module.addDeserializer(
                StaticOutboundRoutingConfig::class.java,
                OutboundRoutingConfigDeserializer(
                    StaticOutboundRoutingConfig::class.java,
                    propertyName,
                    "static",
                    mapper
                )
            )
            // Multi-destination routes are deserialized without injecting a type property.
            module.addDeserializer(
                StaticMultiDestinationRoutingConfig::class.java,
                StaticMultiDestinationRoutingConfigDeserializer()
            )
        }

        /**
         * This mapper registers only the StringTransform deserializer and Kotlin support, not the
         * routing deserializers. A route read through it therefore does not re-enter
         * OutboundRoutingConfigDeserializer.
         */
        private fun createMapper(): ObjectMapper {
            val mapper = ObjectMapper()
            mapper.registerModules(SimpleModule().apply {
                addDeserializer(StringTransform::class.java, StringTransformDeserializer())
            }, KotlinModule())
            return mapper
        }

        // Fails when the subtypes declared on RoutingConfig and the ones handled here differ.
        private fun assertAllDeserializersImplemented() {
            // The check runs both ways. If RoutingConfig declared a subtype "foo" missing here,
            // the first check throws with [foo]. If RoutingConfig dropped "skip", the second check
            // throws with [skip].
            val implemented = setOf(
                "bin", "namespace", "path", "set", "static", "static-multi-destination", "custom", "skip"
            )
            val expected = getJsonSubtypeNames().toSet()

            val notImplemented = expected.filter { it !in implemented }

            if (notImplemented.isNotEmpty()) {
                throw Exception("Deserializers not implemented for RoutingConfig property $notImplemented")
            }

            val misnamed = implemented.filter { it !in expected }

            if (misnamed.isNotEmpty()) {
                throw Exception("Deserializers implemented for unknown RoutingConfig properties $misnamed")
            }
        }

        private fun getJsonSubtypeNames(): List<String> {
            // Collects the name attribute of each JsonSubTypes.Type in declaration order.
            return getJsonSubtypes().value.map { it.name }
        }

        private fun getJsonSubtypes(): JsonSubTypes {
            // getAnnotation returns null when the annotation is absent, and that null is turned
            // into an exception here.
            return RoutingConfig::class.java.getAnnotation(JsonSubTypes::class.java)
                ?: throw Exception("JsonSubTypes annotations missing on RoutingConfig")
        }

        private fun getTypeInfoProperty(): String {
            // The property attribute names the JSON key that each
            // OutboundRoutingConfigDeserializer fills with its subtype name.
            return RoutingConfig::class.java.getAnnotation(JsonTypeInfo::class.java)?.property ?: throw Exception(
                "JsonTypeInfo annotation missing on RoutingConfig"
            )
        }
    }
}
