/*
 * Runs a Kafka Connect sink connector whose configuration comes either from a YAML file path or
 * from inline YAML, never both. validate rejects requests with neither or both set. start reads
 * the topics and the YAML, and parses and validates them through parseKafkaInboundConfig so that a
 * bad config fails at startup. It then stores the YAML, working directory and topics, which
 * taskConfigs copies into each task's properties. start must therefore run before taskConfigs, or
 * the lateinit fields throw.
 */
package com.aerospike.connect.kafka.inbound

import com.aerospike.connect.io.assertReadable
import com.aerospike.connect.logging.KotlinLogging
import org.apache.commons.io.FileUtils
import org.apache.kafka.common.config.Config
import org.apache.kafka.common.config.ConfigDef
import org.apache.kafka.connect.connector.Task
import org.apache.kafka.connect.errors.ConnectException
import org.apache.kafka.connect.sink.SinkConnector
import java.io.File
import java.nio.charset.Charset
import java.util.Properties

class AerospikeSinkConnector :
    SinkConnector(),
    KafkaInboundConfigParser {
    /**
     * Set only in start, with configYaml and configWorkingDir assigned only after parsing
     * succeeds; taskConfigs reads all three.
     */
    private lateinit var configYaml: String
    private lateinit var configWorkingDir: String
    private lateinit var configTopics: String

    override fun validate(connectorConfigs: MutableMap<String, String>): Config {
        val containsConfigFile = containsConfigFile(connectorConfigs)
        val containsConfigYaml = containsConfigYaml(connectorConfigs)

        // Both keys default to an empty string, and the contains helpers treat an empty value as
        // absent, so a key defined as "" counts as missing.
        if (!containsConfigFile && !containsConfigYaml) {
            throw ConnectException(
                "$CONFIG_FILE and $CONFIG_YAML missing, one of them needs to be specified."
            )
        }
        if (containsConfigFile && containsConfigYaml) {
            throw ConnectException(
                "Both $CONFIG_FILE and $CONFIG_YAML specified, only one of them can be specified."
            )
        }

        return super.validate(connectorConfigs)
    }

    override fun config(): ConfigDef {
        return ConfigDef()
            .define(
                CONFIG_FILE,
                ConfigDef.Type.STRING,
                DEFAULT_STRING_VALUE,
                ConfigDef.Importance.HIGH,
                "The path of the Aerospike Sink Connector configuration file."
            )
            .define(
                CONFIG_YAML,
                ConfigDef.Type.STRING,
                DEFAULT_STRING_VALUE,
                ConfigDef.Importance.HIGH,
                "The Aerospike Sink Connector configuration in YAML format."
            )
    }

    override fun start(props: MutableMap<String, String>) {
        log.info { "Starting Aerospike Connector" }

        // The raw comma-separated string is kept for the task properties; for example "a, b"
        // becomes ["a", "b"] for parsing.
        val topics =
            props["topics"]
                ?: throw java.lang.Exception("missing config topics")
        configTopics = topics

        val topicsList = configTopics.split(",").map { it.trim() }
        val (yaml, dir) = getConfigYaml(props)
        parseKafkaInboundConfig(dir, yaml, topicsList)

        configYaml = yaml
        configWorkingDir = dir
    }

    private fun getConfigYaml(props: MutableMap<String, String>): ConfigYaml {
        val configFile: File
        val configYaml: String

        if (containsConfigFile(props)) {
            val configPath = props[CONFIG_FILE]!!
            configFile = File(configPath)
            configFile.assertReadable("cannot read config file $configPath")
            configYaml = FileUtils.readFileToString(configFile, Charset.defaultCharset())

            // absoluteFile is taken first so that a bare relative name such as "x.yaml" still has
            // a parent directory.
            val workingDirectory = configFile.absoluteFile.parentFile.absolutePath
            return ConfigYaml(configYaml, workingDirectory)
        } else if (containsConfigYaml(props)) {
            configYaml = props[CONFIG_YAML]!!
            // Inline YAML has no file location, so the user's home directory becomes the working
            // directory handed to the parser.
            val workingDirectory = System.getProperty("user.home") as String
            return ConfigYaml(configYaml, workingDirectory)
        } else {
            // Reached only when start is called with neither key set; it throws the same message
            // as validate.
            throw ConnectException(
                "$CONFIG_FILE and $CONFIG_YAML missing, one of them needs to be specified."
            )
        }
    }

    private fun containsConfigFile(props: MutableMap<String, String>): Boolean {
        // A key present with an empty value counts as not set.
        return props.containsKey(CONFIG_FILE) && props[CONFIG_FILE] != ""
    }

    private fun containsConfigYaml(props: MutableMap<String, String>): Boolean {
        return props.containsKey(CONFIG_YAML) && props[CONFIG_YAML] != ""
    }

    override fun stop() {
        log.info { "Stopping Aerospike Connector" }
    }

    override fun taskClass(): Class<out Task> {
        return AerospikeSinkTask::class.java
    }

    override fun taskConfigs(maxTasks: Int): MutableList<MutableMap<String, String>> {
        val taskConfigs = mutableListOf<MutableMap<String, String>>()
        // Each of the maxTasks entries gets an identical map; a maxTasks of 0 gives an empty list.
        repeat(maxTasks) {
            taskConfigs.add(TaskProps.newProps(configYaml, configWorkingDir, configTopics).toMutableMap())
        }
        return taskConfigs
    }

    override fun version(): String {
        return version
    }

    companion object {
        private const val CONFIG_FILE = "config-file"
        private const val CONFIG_YAML = "config"
        private const val KAFKA_FEATURE = "mesg-kafka-connector"
        private const val DEFAULT_STRING_VALUE = ""

        /**
         * Loaded once, on first access, from a classpath resource; a missing resource or missing
         * "version" key fails at that access.
         */
        val version by lazy {
            val properties = Properties()
            properties.load(
                AerospikeSinkConnector::class.java.getResourceAsStream(
                    "/aerospike-kafka-inbound-version.properties"
                )
            )
            properties["version"] as String
        }

        private val log = KotlinLogging.logger {}
    }

    private data class ConfigYaml(val configYaml: String, val workingDirectory: String)
}
