/*
 * Maps format config classes to the YAML names declared for them in the @JsonSubTypes annotation
 * on OutboundMessageFormatConfig; getConfigYamlNames keeps input order and re-reads the annotation
 * for each class.
 */
package com.aerospike.connect.outbound.format

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonSubTypes.Type

class OutboundMessageFormatConfigHelper {
    companion object {
        fun getConfigYamlNames(classes: List<Class<out OutboundMessageFormatConfig?>>): List<String> {
            return classes.map { getConfigYamlName(it) }
        }

        fun getConfigYamlName(clazz: Class<out OutboundMessageFormatConfig?>): String {
            val annotation = OutboundMessageFormatConfig::class.java.getAnnotation(JsonSubTypes::class.java)
            // The !! throws if OutboundMessageFormatConfig carries no @JsonSubTypes annotation.
            val allTypes: List<Type> = annotation!!.value.toList()
            val type = allTypes.firstOrNull { it.value == clazz } ?: throw Exception(
                "unknown OutboundMessageFormatConfig ${clazz.name}"
            )
            val name = type.name
            // An empty name falls back to the first alias in names, which throws if that array is
            // also empty.
            return name.ifEmpty { type.names[0] }
        }
    }
}
