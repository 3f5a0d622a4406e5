package com.aerospike.connect.kafka.inbound.config.parser

import com.aerospike.connect.io.FilePathResolver
import com.aerospike.connect.kafka.inbound.config.KafkaInboundConfig
import com.aerospike.connect.serde.FileResolvingDeserializer
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.Module
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.File
import java.nio.charset.Charset
import org.apache.commons.io.FileUtils
import org.apache.kafka.connect.errors.ConnectException

class ConfigParser {
    companion object {
        /**
         * Parses the config file and returns the corresponding KafkaInboundConfig object.
         * @param configFile The config file
         * @param workingDir The base directory of the config file. If not specified, it's assumed
         * to be the workingDirectory of the config file.
         * @return The KafkaInboundConfig object corresponding to the config
         */
        fun parse(
            configFile: File,
            workingDir: String = workingDirectory(configFile),
        ): KafkaInboundConfig {
            // This read is outside the try, so a missing or unreadable file surfaces as the I/O
            // error itself rather than as a ConnectException.
            val configYaml = readConfig(configFile)
            try {
                return parseConfig(configYaml, workingDir)
            } catch (e: Exception) {
                throw ConnectException("failed to parse config file $configFile", e)
            }
        }

        /**
         * Parses the config file and returns the corresponding KafkaInboundConfig object.
         * @param configYaml The config text
         * @param workingDir The base directory for the "File" objects in the config text.
         * @return The KafkaInboundConfig object corresponding to the config text
         */
        fun parse(
            configYaml: String,
            workingDir: String,
        ): KafkaInboundConfig {
            try {
                return parseConfig(configYaml, workingDir)
            } catch (e: Exception) {
                throw ConnectException("failed to parse config", e)
            }
        }

        private fun parseConfig(configYaml: String, workingDir: String): KafkaInboundConfig {
            val filePathResolver = FilePathResolver(workingDir)
            // A new mapper is built on every call because its File deserializer is bound to this
            // call's workingDir.
            val yamlParser = getYamlConfigObjectMapper(filePathResolver)
            return yamlParser.readValue(configYaml, KafkaInboundConfig::class.java)
        }

        fun workingDirectory(configFile: File): String {
            // Going through absoluteFile first means a bare name such as "c.yml" still has a
            // parent directory instead of a null parentFile.
            return configFile.absoluteFile.parentFile.absolutePath
        }

        fun readConfig(configFile: File): String {
            // Decoding uses the JVM default charset, so non-ASCII config text depends on that
            // setting.
            return FileUtils.readFileToString(configFile, Charset.defaultCharset())
        }

        private fun getYamlConfigObjectMapper(filePathResolver: FilePathResolver): ObjectMapper {
            val mapper = ObjectMapper(YAMLFactory())
            for (module in getYamlConfigModules(filePathResolver)) mapper.registerModule(module)
            // Writing through this mapper leaves the caller's stream open.
            mapper.factory.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
            mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            mapper.enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING)
            // Enum values in the YAML are matched against toString() rather than the constant
            // name.
            mapper.enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING)
            mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            mapper.enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING)
            mapper.enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING)
            return mapper
        }

        private fun getYamlConfigModules(filePathResolver: FilePathResolver): MutableSet<Module> {
            val modules = mutableSetOf<Module>(KotlinModule())
            val fileResolvingModule = SimpleModule()
            // Every File field in the config is built through the resolver rooted at workingDir.
            fileResolvingModule.addDeserializer(File::class.java, FileResolvingDeserializer(filePathResolver))
            modules.add(fileResolvingModule)
            return modules
        }
    }
}
