/*
 * Checks a parsed inbound connector configuration. validate first checks the Aerospike client
 * settings, then the caller's input topics against the configured topic map, then each configured
 * topic's own settings. The first failure stops validation and is rethrown with text naming the
 * section or topic, with the original exception kept as the cause.
 */
package com.aerospike.connect.pulsar.inbound.config

import com.aerospike.connect.aerospike.config.AerospikeClientConfig
import com.aerospike.connect.inbound.config.InboundConfig
import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.pulsar.inbound.exception.ConfigurationException
import com.fasterxml.jackson.annotation.JsonProperty

data class PulsarInboundConfig(
    @JsonProperty("aerospike", required = true)
    override val aerospikeClientConfig: AerospikeClientConfig,
    override val topics: Map<String, PulsarTopicConfig> = emptyMap(),
    val logging: LoggingConfig = LoggingConfig(),

    ) : InboundConfig<PulsarTopicConfig> {

    fun validate(inputTopics: Collection<String>) {
        try {
            aerospikeClientConfig.validate()
        } catch (exception: Exception) {
            // Some exceptions carry no message of their own, so the cause's message is used
            // instead; if both are null, the template prints "null".
            val message = exception.message ?: exception.cause?.message
            throw Exception("invalid aerospike config: $message", exception)
        }

        validateInputTopics(inputTopics)
    }

    @Throws(Exception::class)
    private fun validateInputTopics(inputTopics: Collection<String>) {
        // An empty topic map fails here even when inputTopics is empty.
        if (topics.isEmpty()) {
            throw ConfigurationException("no topics configured, topics section is empty")
        }

        // Every input topic must be a key of topics, compared by exact string. Configured topics
        // absent from inputTopics are allowed and are still validated below.
        for (inputTopic in inputTopics) {
            if (inputTopic !in topics) {
                throw Exception("topic $inputTopic not present in config file")
            }
        }

        for ((topic, config) in topics) {
            try {
                config.validate()
            } catch (exception: Exception) {
                val message = exception.message ?: ""
                throw ConfigurationException("invalid config for topic $topic - $message", exception)
            }
        }
    }
}
