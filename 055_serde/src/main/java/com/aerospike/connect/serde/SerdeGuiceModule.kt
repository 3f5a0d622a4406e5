/*
 * Supplies three singleton Jackson ObjectMappers to Guice: an unnamed JSON one, a YAML one named
 * YAML_CONFIG_OBJECT_MAPPER and a MessagePack one named MESSAGE_PACK_OBJECT_MAPPER. Each registers
 * the Kotlin module plus the caller's custom modules and gets the same injectable values from the
 * constructor map. The YAML mapper also registers a File deserializer backed by the injected
 * FilePathResolver, so path strings in config become resolved Files.
 */
package com.aerospike.connect.serde

import com.aerospike.connect.io.FilePathResolver
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.InjectableValues
import com.fasterxml.jackson.databind.Module
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.google.inject.AbstractModule
import com.google.inject.Provides
import jakarta.inject.Inject
import jakarta.inject.Named
import jakarta.inject.Singleton
import java.io.File
import org.msgpack.jackson.dataformat.MessagePackFactory

class SerdeGuiceModule(
    private var customJsonModules: List<Module> = emptyList(),
    private val injectableValues: Map<String, Any> = emptyMap<String, Any>()
) : AbstractModule() {
    /**
     * Built anew on every read, so each mapper gets its own list: the Kotlin module first, then
     * customJsonModules in their given order.
     */
    private val jsonModules: List<Module>
        get() {
            val modules = mutableListOf<Module>(KotlinModule.Builder().build())
            modules.addAll(customJsonModules)
            return modules
        }

    @Provides
    @Singleton
    private fun getObjectMapper(): ObjectMapper {
        val mapper = ObjectMapper()
        for (module in this.jsonModules) {
            mapper.registerModule(module)
        }
        // Leaves streams passed to writeValue open, so the caller still owns and closes them.
        mapper.factory.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
        // Null properties are dropped on write and unknown properties are ignored on read; the
        // YAML and MessagePack mappers set neither.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        mapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, true)
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        // Enums go through toString() in both directions instead of their declared names.
        mapper.enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING)
        mapper.enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING)
        // A scalar where a list is expected is read as a one-element list, e.g. a lone "a" becomes
        // ["a"].
        mapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
        setInjectableValues(mapper)
        return mapper
    }

    private fun getYamlConfigModules(filePathResolver: FilePathResolver): List<Module> {
        val modules = mutableListOf<Module>(KotlinModule.Builder().build())
        modules.addAll(this.jsonModules)

        // The File deserializer goes after the shared modules, and only the YAML mapper receives
        // it.
        val fileResolvingModule = SimpleModule()
        fileResolvingModule.addDeserializer(File::class.java, FileResolvingDeserializer(filePathResolver))
        modules.add(fileResolvingModule)
        return modules
    }

    @Provides
    @Named(YAML_CONFIG_OBJECT_MAPPER)
    @Singleton
    @Inject
    private fun getYamlConfigObjectMapper(filePathResolver: FilePathResolver): ObjectMapper {
        // Guice must be able to supply a FilePathResolver for this provider to run.
        val mapper: ObjectMapper = ObjectMapper(YAMLFactory())
        for (module in this.getYamlConfigModules(filePathResolver)) {
            mapper.registerModule(module)
        }
        mapper.factory.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        mapper.enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING)
        mapper.enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING)
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        mapper.enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING)
        mapper.enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING)
        mapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
        setInjectableValues(mapper)

        return mapper
    }

    @Provides
    @Named(MESSAGE_PACK_OBJECT_MAPPER)
    @Singleton
    @Inject
    private fun getMessagePackObjectMapper(): ObjectMapper {
        // Gets the shared modules and injectable values but none of the feature settings the other
        // two mappers apply.
        val mapper: ObjectMapper = ObjectMapper(MessagePackFactory())
        mapper.factory.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
        for (module in this.jsonModules) {
            mapper.registerModule(module)
        }
        setInjectableValues(mapper)

        return mapper
    }

    private fun setInjectableValues(mapper: ObjectMapper) {
        val iv = InjectableValues.Std()
        injectableValues.forEach { (key, value) ->
            iv.addValue(key, value)
        }
        mapper.setInjectableValues(iv)
    }

    companion object {
        const val YAML_CONFIG_OBJECT_MAPPER: String = "com.aerospike.connect.serde.SerdeGuiceModule.yamlConfigMapper"
        const val MESSAGE_PACK_OBJECT_MAPPER: String = "com.aerospike.connect.serde.SerdeGuiceModule.messagePackMapper"
    }
}
