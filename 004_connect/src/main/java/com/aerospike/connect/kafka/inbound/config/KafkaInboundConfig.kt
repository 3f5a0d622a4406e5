package com.aerospike.connect.kafka.inbound.config

import com.aerospike.connect.aerospike.config.AerospikeClientConfig
import com.aerospike.connect.inbound.config.InboundConfig
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.logging.LoggingConfig
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.File
import lombok.Generated

open class KafkaInboundConfig(
    @Deprecated("since version 2.2.0")
    @JsonProperty("feature-key-file")
    val featureKeyFile: File? = null,

    @JsonProperty(value = "aerospike", required = true)
    override val aerospikeClientConfig: AerospikeClientConfig,

    override val topics: Map<String, KafkaTopicConfig> = mapOf(),

    @JsonProperty(value = "max-queued-records")
    val maxQueued: Int = 32768,

    @JsonProperty(value = "processing-threads")
    val threads: Int = Runtime.getRuntime().availableProcessors(),

    val logging: LoggingConfig = LoggingConfig(),
) : InboundConfig<KafkaTopicConfig> {
    val maxQueuedHWM: Int = maxQueued
    val maxQueuedLWM: Int = maxQueued / 2

    open fun validate(inputTopics: List<String>) {
        if (featureKeyFile != null) {
            log.warn { "config 'feature-key-file' is deprecated and ignored, the feature keys are fetched from the Aerospike server." }
        }
        validateAerospike()
        validateTopics(inputTopics)
    }

    private fun validateTopics(inputTopics: List<String>) {
        if (topics.isEmpty()) {
            throw Exception("no topics configured, topics section is empty")
        }

        val missingTopics = inputTopics.toSet().subtract(topics.keys.toSet())
        if (missingTopics.isNotEmpty()) {
            throw Exception("topics=$missingTopics not present in config")
        }

        topics.forEach { (topic, topicConfig) ->
            try {
                topicConfig.validate()
            } catch (e: Exception) {
                throw Exception("invalid config for topic $topic - ${e.message ?: ""}", e)
            }
        }
    }

    protected fun validateAerospike() {
        try {
            aerospikeClientConfig.validate()
        } catch (e: Exception) {
            throw Exception("invalid aerospike config: ${e.message ?: e.cause?.message}", e)
        }
    }

    @Generated
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as KafkaInboundConfig

        if (aerospikeClientConfig != other.aerospikeClientConfig) return false
        if (topics != other.topics) return false

        return true
    }

    @Generated
    override fun hashCode(): Int {
        var result = aerospikeClientConfig.hashCode()
        result = 31 * result + topics.hashCode()
        return result
    }

    @Generated
    override fun toString(): String {
        return "KafkaInboundConfig(aerospikeClientConfig=$aerospikeClientConfig, topics = $topics)"
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
