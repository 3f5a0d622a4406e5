/*
 * Takes the path of a config file, and at start reads, parses and validates it, checks that a
 * feature key enables the Kafka feature, and confirms that every subscribed topic has an entry.
 * Only after all of that passes does it keep the raw config text and its working directory.
 * taskConfigs hands each task the same properties built from those two values, so start must run
 * first. The records themselves are written by the task class that taskClass returns.
 */
package com.aerospike.connect.kafka.inbound

import com.aerospike.connect.feature.FeatureKey
import com.aerospike.connect.io.assertReadable
import com.aerospike.connect.kafka.inbound.config.KafkaInboundConfig
import com.aerospike.connect.kafka.inbound.config.parser.ConfigParser
import org.apache.kafka.common.config.ConfigDef
import org.apache.kafka.connect.connector.Task
import org.apache.kafka.connect.sink.SinkConnector
import org.slf4j.LoggerFactory
import java.io.File
import java.util.Properties

/**
 * Kafka sink connector that writes records to Aerospike.
 */
class AerospikeSinkConnector : SinkConnector() {
    companion object {
        private const val CONFIG_FILE = "config-file"
        private const val KAFKA_FEATURE = "mesg-kafka-connector"
        private val log = LoggerFactory.getLogger(AerospikeSinkConnector::class.java)

        /**
         * Loaded lazily from a classpath properties resource on first access, then cached for the
         * process.
         */
        val version by lazy {
            val props = Properties()
            props.load(AerospikeSinkConnector::class.java.getResourceAsStream("/aerospike-kafka-inbound-version.properties"))
            props["version"] as String
        }
    }

    /**
     * Both fields are set only at the end of start; calling taskConfigs before a successful start
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var configYaml: String
    private lateinit var configWorkingDir: String

    override fun config(): ConfigDef {
        val def = ConfigDef()
           .define(
               CONFIG_FILE,
               ConfigDef.Type.STRING,
               ConfigDef.Importance.HIGH,
               "The path of the Aerospike Sink Connector config file."
           )
        return def
    }

    override fun start(props: MutableMap<String, String>) {
        // Fails fast when the property is absent, before any file access or parsing.
        val configPath = props[CONFIG_FILE] ?: throw Exception("missing config $CONFIG_FILE")
        val configFile = File(configPath)
        assertReadable(configFile, "cannot read config file $configPath")
        val config = ConfigParser.parse(configFile)
        config.validate()
        val featureKey = FeatureKey(config.featureKeyFile)
        if (!featureKey.featureEnabled(KAFKA_FEATURE)) {
            throw Exception("feature $KAFKA_FEATURE not enabled in ${featureKey.path}")
        }
        // Only the comma-separated "topics" property is checked; a connector subscribed some other
        // way passes null and skips the check.
        checkAllTopicsConfigured(config, props["topics"])
        configYaml = ConfigParser.readConfig(configFile)
        configWorkingDir = ConfigParser.workingDirectory(configFile)
    }

    private fun checkAllTopicsConfigured(config: KafkaInboundConfig, topicsProps: String?) {
        topicsProps ?: return
        for (topic in topicsProps.split(",")) {
            // Entries are trimmed before lookup, so "a, b" checks the keys "a" and "b".
            topic.trim().let { track ->
                if (!config.topics.containsKey(track)) {
                    throw Exception("topic $track not present in config file")
                }
            }
        }
    }

    override fun stop() {
        // Only logs, since the connector holds nothing beyond two strings.
        log.info("stopping connector")
    }

    override fun taskClass(): Class<out Task> {
        return AerospikeSinkTask::class.java
    }

    override fun taskConfigs(maxTasks: Int): MutableList<MutableMap<String, String>> {
       return ArrayList<MutableMap<String, String>>().apply {
           // Every map is identical: maxTasks 3 gives three copies of the same config, and
           // maxTasks 0 gives an empty list.
           repeat(maxTasks) {
               this.add(TaskProps.newProps(configYaml, configWorkingDir))
           }
        }
    }

    override fun version(): String {
        return version
    }

}
