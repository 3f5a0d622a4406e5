package com.aerospike.connect.outbound.format

import com.fasterxml.jackson.annotation.JsonSubTypes

class OutboundMessageFormatConfigHelper {

    companion object {

        /**
         * Output keeps the order of the input classes.
         */
        fun getConfigYamlNames(classes: List<Class<out OutboundMessageFormatConfig>>): List<String> {
            return classes.map {
                getConfigYamlName(it)
            }
        }

        fun getConfigYamlName(clazz: Class<out OutboundMessageFormatConfig>): String {
            // Look up the subtype registered for the given class
            val annotation = OutboundMessageFormatConfig::class.java
                .getAnnotation(JsonSubTypes::class.java)!!
            val allTypes: List<JsonSubTypes.Type> = annotation.value.toList()
            val type = allTypes.find{ it.value.java == clazz } ?: throw Exception(

                "unknown OutboundMessageFormatConfig ${clazz.name}")

            // Return the yaml name identifier and fall back to the first alias
            return type.name.ifEmpty { type.names[0] }
        }
    }
}
