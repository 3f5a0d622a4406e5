package com.aerospike.connect.kafka.inbound.config

import com.aerospike.connect.aerospike.config.AerospikeClientConfig
import com.aerospike.connect.logging.KotlinLogging
import com.fasterxml.jackson.annotation.JsonProperty
import lombok.Generated
import java.io.File

open class KafkaInboundConfig(
    @Deprecated("since version 2.2.0")
    @JsonProperty("feature-key-file")
    val featureKeyFile : File? = null,
    @JsonProperty(value = "aerospike", required = true) val aerospikeClient: AerospikeClientConfig,
    val topics: Map<String, KafkaTopicConfig> = emptyMap(),
    @JsonProperty("max-queued-records") val maxQueued: Int = 32768,
    @JsonProperty("processing-threads") val threads: Int = Runtime.getRuntime().availableProcessors() ) {

    val maxQueuedHWM: Int = maxQueued
    val maxQueuedLWM: Int = maxQueued / 2

    open fun validate(inputTopics: List<String>) {
        if (featureKeyFile != null) {
            log.warn {"config 'feature-key-file' is deprecated and ignored, " +
                "the feature keys are fetched from the Aerospike server."}
        }
        validateAerospike()
        validateTopics(inputTopics)
    }

    protected fun validateAerospike() {
        try {
            aerospikeClient.validate()
        } catch (e: Exception) {
            throw Exception("invalid aerospike config: " + (e.message ?: e.cause?.message), e)
        }
    }

    private fun validateTopics(inputTopics: List<String>) {
        if (topics.isEmpty()) {
            throw Exception("no topics configured, topics section is empty")
        }

        val missingTopics: Set<String> = inputTopics.toSet().subtract(topics.keys.toSet())
        if (missingTopics.isNotEmpty()) {
            throw Exception("topics=$missingTopics not present in config")
        }

        for ((key, value) in topics.entries) {
            try {
                value.validate()
            } catch (e: Exception) {
                throw Exception("invalid config for topic $key - ${e.message ?: ""}", e)
            }
        }
    }

    @Generated
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as KafkaInboundConfig

        if (aerospikeClient != other.aerospikeClient) return false
        if (topics != other.topics) return false

        return true
    }

    @Generated
    override fun hashCode(): Int {
        var result = aerospikeClient.hashCode()
        result = 31 * result + topics.hashCode()
        return result
    }

    @Generated
    override fun toString(): String {
        return "KafkaInboundConfig(" +
            "aerospikeClient=$aerospikeClient, " +
            "topics = $topics" +
            ")"
    }

    companion object {
        private val log = KotlinLogging.logger { }
    }
}
