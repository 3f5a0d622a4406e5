/*
 * Builds the Jackson module that installs every custom format-config deserializer. It reads the
 * type-id property name and the subtype list from OutboundMessageFormatConfig's annotations and
 * builds one inner mapper. It then registers an OutboundMessageFormatConfigDeserializer for each
 * subtype class and a MissingTypeIdFormatConfigDeserializer for the default class. All of these
 * deserializers share the inner mapper, which resolves File fields against workingDir and lacks
 * this module.
 */
package com.aerospike.connect.outbound.format

import com.aerospike.connect.io.FilePathResolver
import com.aerospike.connect.serde.FileResolvingDeserializer
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.Module
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.module.kotlin.KotlinModule

import java.io.File

import javax.inject.Provider

class OutboundFormatConfigJsonModuleProvider(
    private val workingDir: File
) : Provider<List<Module>> {

    override fun get(): List<Module> {
        val propertyName = getTypeInfoProperty()
        val subTypes = getJsonSubtypes()
        // One mapper is shared by all deserializers built below.
        val mapper = createMapper()
        val module = SimpleModule().apply {
            // Each subtype gets its own deserializer holding that class, so its binding targets
            // that class directly.
            subTypes.forEach {
                @Suppress("UNCHECKED_CAST")
                addDeserializer(
                    it.value.java as Class<OutboundMessageFormatConfig>,
                    OutboundMessageFormatConfigDeserializer(
                        it.value.java as Class<OutboundMessageFormatConfig>,
                        propertyName,
                        mapper
                    )
                )
            }

            // The cast is needed because the deserializer is typed for the interface, not the
            // default class.
            @Suppress("UNCHECKED_CAST")
            addDeserializer(
                MissingTypeIdFormatConfig::class.java,
                MissingTypeIdFormatConfigDeserializer(
                    propertyName,
                    mapper
                ) as JsonDeserializer<MissingTypeIdFormatConfig>
            )
        }
        return listOf(module)
    }

    /**
     * File fields such as schema-file are resolved by FilePathResolver using workingDir's absolute
     * path.
     */
    private fun createMapper(): ObjectMapper {
        val mapper = ObjectMapper()
        val module = SimpleModule()
            .addDeserializer(
                File::class.java,
                FileResolvingDeserializer(FilePathResolver(workingDir.absolutePath))
            )

        // The Kotlin module lets Jackson call the data-class constructors, so omitted fields take
        // their declared defaults, for example stringifyMapKeys true.
        mapper.registerModules(module, KotlinModule.Builder().build())
        return mapper
    }

    companion object {
        /**
         * Fails at startup if the subtype annotation is removed from the interface.
         */
        fun getJsonSubtypes(): Array<out JsonSubTypes.Type> {
            return OutboundMessageFormatConfig::class.java.getAnnotation(JsonSubTypes::class.java)?.value
                ?: throw Exception("JsonSubTypes annotations missing on outboundMessageFormatConfig")
        }

        /**
         * Returns "mode" with the current annotation, and that name is used as the type-id key
         * everywhere.
         */
        fun getTypeInfoProperty(): String {
            return OutboundMessageFormatConfig::class.java.getAnnotation(JsonTypeInfo::class.java)?.property
                ?: throw Exception("JsonTypeInfo annotation missing on OutboundMessageFormatConfig")
        }
    }
}
