/*
 * Builds the Jackson module that reads outbound format settings. It takes the mode property name
 * and the mode-to-class table from the annotations on OutboundMessageFormatConfig. It registers
 * one deserializer for each listed class, plus one for the fallback MissingTypeIdFormatConfig, and
 * gives them all a separate mapper that resolves File values against the working directory. Both
 * annotation readers throw if their annotation is absent.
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

class OutboundFormatConfigJsonModuleProvider(private val workingDir: File) :
    Provider<List<Module>> {
    override fun get(): List<Module> {
        val propertyName = getTypeInfoProperty()
        val subTypes = getJsonSubtypes()
        // Every registered deserializer shares this one mapper. It holds only the file and Kotlin
        // modules, so reading a subtype through it uses Jackson's default bean deserializer and
        // does not re-enter these deserializers.
        val mapper = createMapper()
        val module = SimpleModule()
        subTypes.forEach {
            val c = it.value.java as Class<OutboundMessageFormatConfig>
            module.addDeserializer(c,
                OutboundMessageFormatConfigDeserializer(it.value.java as Class<OutboundMessageFormatConfig>, propertyName, mapper))
        }
        // Used when the mode is missing or not listed, since MissingTypeIdFormatConfig is the
        // default type.
        module.addDeserializer(
            MissingTypeIdFormatConfig::class.java,
            MissingTypeIdFormatConfigDeserializer(propertyName, mapper) as JsonDeserializer<MissingTypeIdFormatConfig>
        )
        return listOf(module)
    }

    private fun createMapper(): ObjectMapper {
        val mapper = ObjectMapper()
        val module = SimpleModule()
        module.addDeserializer(File::class.java, FileResolvingDeserializer(FilePathResolver(workingDir.absolutePath)))
        mapper.registerModules(module, KotlinModule())
        return mapper
    }

    private fun getJsonSubtypes(): Array<JsonSubTypes.Type> {
        val annotation = OutboundMessageFormatConfig::class.java.getAnnotation(JsonSubTypes::class.java)
        annotation?.value?.let {
            return it
        }
        throw Exception("JsonSubTypes annotations missing on outboundMessageFormatConfig")
    }

    private fun getTypeInfoProperty(): String {
        val annotation = OutboundMessageFormatConfig::class.java.getAnnotation(JsonTypeInfo::class.java)
        annotation?.property?.let {
            return it
        }
        throw Exception("JsonTypeInfo annotation missing on OutboundMessageFormatConfig")
    }
}
