/*
 * Turns connector YAML into a KafkaInboundConfig and checks it against the subscribed topics. The
 * map-based entry point pulls the YAML, working directory and topics out of task properties,
 * throwing if either of the first two is missing, and then delegates to the second. The second
 * builds a fresh Guice injector on every call, combining SerdeGuiceModule with a binding for the
 * working directory. It then takes the named YAML ObjectMapper from that injector, deserializes
 * the config and validates it before returning.
 */
package com.aerospike.connect.kafka.inbound

import com.aerospike.connect.kafka.inbound.config.KafkaInboundConfig
import com.aerospike.connect.serde.SerdeGuiceModule
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.inject.AbstractModule
import com.google.inject.Guice
import com.google.inject.Key
import com.google.inject.name.Names
import java.io.File

interface KafkaInboundConfigParser {
    fun parseKafkaInboundConfig(
        taskProps: MutableMap<String, String>
    ): KafkaInboundConfig {
        val configYaml = TaskProps.getConfigYaml(taskProps)
            ?: throw Exception("config yaml property missing in config props")

        val workingDirectory = TaskProps.getWorkingDirectory(taskProps)
            ?: throw Exception("working directory property missing in config props")

        val topics = TaskProps.getTopics(taskProps)

        return parseKafkaInboundConfig(workingDirectory, configYaml, topics)
    }

    fun parseKafkaInboundConfig(
        workingDir: String,
        configYaml: String,
        topics: List<String>,
    ): KafkaInboundConfig {
        val configInjector =
            Guice.createInjector(
                SerdeGuiceModule(),
                object : AbstractModule() {
                    override fun configure() {
                        // Bound as an absolute path, so a relative working directory resolves
                        // against the process's current directory at parse time.
                        bind(String::class.java)
                            .annotatedWith(
                                Names.named("com.aerospike.connect.outbound.io.FilePathResolver.workingDirectory"),
                            ).toInstance(File(workingDir).absolutePath)
                    }
                },
            )

        val yamlParser =
            configInjector.getInstance(
                Key.get(
                    ObjectMapper::class.java,
                    Names.named("com.aerospike.connect.serde.SerdeGuiceModule.yamlConfigMapper"),
                ),
            )
        val config = yamlParser.readValue(configYaml, KafkaInboundConfig::class.java)

        // Validation runs before returning, so callers only get a config that passed the check for
        // these topics.
        config.validate(topics)

        return config
    }
}
