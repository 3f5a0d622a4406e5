/*
 * Supplies Guice with three singleton Jackson mappers built on a shared module set: an unnamed
 * JSON mapper, a YAML mapper for config bound under YAML_CONFIG_OBJECT_MAPPER, and a MessagePack
 * mapper bound under MESSAGE_PACK_OBJECT_MAPPER. Each provider rebuilds the module set through
 * getJsonModules, which combines KotlinModule with the modules given to the constructor. The YAML
 * mapper alone also gets the File deserializer, which needs the injected FilePathResolver, so
 * config values typed as File are resolved while reading.
 */
package com.aerospike.connect.serde

import com.aerospike.connect.io.FilePathResolver
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.Module
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.google.inject.AbstractModule
import com.google.inject.Provides
import org.msgpack.jackson.dataformat.MessagePackFactory
import java.io.File
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

class SerdeGuiceModule(
    private var customJsonModules: Set<Module> = emptySet(),
) : AbstractModule() {
    companion object {
        const val YAML_CONFIG_OBJECT_MAPPER =
            "com.aerospike.connect.serde.SerdeGuiceModule.yamlConfigMapper"

        const val MESSAGE_PACK_OBJECT_MAPPER =
            "com.aerospike.connect.serde.SerdeGuiceModule.messagePackMapper"
    }

    /**
     * Returns a new set per call, so each mapper registers its own KotlinModule instance alongside
     * the custom ones.
     */
    private fun getJsonModules(): Set<Module> {
        val modules: MutableSet<Module> = mutableSetOf(KotlinModule())
        modules += customJsonModules
        return modules
    }

    @Provides
    @Singleton
    private fun getObjectMapper(): ObjectMapper {
        val mapper = ObjectMapper()
        getJsonModules().forEach {
            mapper.registerModule(it)
        }
        // Writing to a caller's stream leaves it open; the caller stays responsible for closing
        // it.
        mapper.factory.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
        // Extra JSON properties are ignored here, while a bad subtype still fails.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        mapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, true)
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        mapper.enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING)
        mapper.enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING)
        return mapper
    }

    private fun getYamlConfigModules(
        filePathResolver: FilePathResolver
    ): Set<Module> {
        val modules: MutableSet<Module> = mutableSetOf(KotlinModule())

        modules += getJsonModules()
        val fileResolvingModule = SimpleModule()
        fileResolvingModule.addDeserializer(
            File::class.java,
            FileResolvingDeserializer(filePathResolver)
        )
        modules += fileResolvingModule

        return modules
    }

    @Provides
    @Singleton
    @Named(YAML_CONFIG_OBJECT_MAPPER)
    @Inject
    private fun getYamlConfigObjectMapper(filePathResolver: FilePathResolver): ObjectMapper {
        // Unlike the JSON mapper, null fields are not dropped and unknown properties keep
        // Jackson's default of failing.
        val mapper = ObjectMapper(YAMLFactory())

        getYamlConfigModules(filePathResolver).forEach {
            mapper.registerModule(it)
        }
        mapper.factory.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        mapper.enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING)
        mapper.enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING)
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        mapper.enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING)
        mapper.enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING)
        return mapper
    }

    @Provides
    @Singleton
    @Named(MESSAGE_PACK_OBJECT_MAPPER)
    @Inject
    private fun getMessagePackObjectMapper(): ObjectMapper {
        // Only the shared modules and the stream setting apply here; enum and date settings stay
        // at Jackson defaults.
        val mapper = ObjectMapper(MessagePackFactory())
        mapper.factory.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
        getJsonModules().forEach {
            mapper.registerModule(it)
        }
        return mapper
    }
}
