package com.aerospike.connect.jms.inbound.config

import com.aerospike.connect.aerospike.config.AerospikeClientConfig
import com.aerospike.connect.inbound.config.InboundConfig
import com.aerospike.connect.jms.config.JmsProviderConfig
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.logging.LoggingConfig
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * Configuration for the JMS Connector.
 *
 * @param jms specifies the jms provider properties
 * @param topics A map of jms topic names to their destination configs.
 * @param queues A map of jms queue names to their destination configs.
 * @see JmsDestinationConfig
 * @see JmsProviderConfig
 */
data class JmsInboundConfig (
    @JsonProperty(required = true)
    val jms: JmsProviderConfig,
    @Deprecated("since version 1.2.0")
    @JsonProperty("feature-key-file")
    val featureKeyFile: File? = null,
    @JsonProperty("aerospike", required = true)
    override val aerospikeClientConfig: AerospikeClientConfig,
    override val topics: Map<String, JmsDestinationConfig> = emptyMap(),
    val queues: Map<String, JmsDestinationConfig> = emptyMap(),
    val logging: LoggingConfig = LoggingConfig(enableConsoleLogging = true),
    @JsonProperty("service")
    val jmsInboundServiceConfig: JmsInboundServiceConfig? = null,
) : InboundConfig<JmsDestinationConfig> {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    enum class DestinationType {
        QUEUE, TOPIC;
        override fun toString(): String {
            return name.lowercase()
        }
    }

    /**
     * Computed once, on first use, and shared by validateSessionRatios and the session lookups.
     * Each destination gets its share of jms.maxTotalSessions in proportion to its sessionRatio.
     */
    private val destinationSessionCount by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // flatten the configured destinations to a map of (type, name) to destination config
        // this will be used to calculate how many sessions can be allocated to each destination

        val destinations = mutableMapOf<Pair<DestinationType, String>, JmsDestinationConfig>()
        // The key includes the type, so a topic and a queue with the same name are counted
        // separately.
        topics.forEach { (name, config) ->
            destinations[Pair(DestinationType.TOPIC, name)] = config
        }
        queues.forEach { (name, config) ->
            destinations[Pair(DestinationType.QUEUE, name)] = config
        }

        val totalDestinationSessionRatio = destinations.values.sumOf { it.sessionRatio }
        // calculate how many sessions to spawn for each destination
        val destinationSessionCount = mutableMapOf<Pair<DestinationType, String>, AtomicInteger>()
        var totalAllocated = 0
        for ((destinationNameAndType, destinationConfig) in destinations.entries) {
            // The floor of the proportional share. Example: maxTotalSessions 10 with three ratios
            // of 1 gives 3 each, so 9 are allocated.
            val allocate = (destinationConfig.sessionRatio.toFloat() * jms.maxTotalSessions / totalDestinationSessionRatio).toInt()
            totalAllocated += allocate
            destinationSessionCount[destinationNameAndType] = AtomicInteger(allocate)
        }
        // distribute unallocated sessions
        for (entry in destinationSessionCount.entries) {
            // Leftovers go one per destination in map insertion order, topics first and then
            // queues. In the example the first destination ends with 4. Each floor loses less than
            // one session, so the loop always distributes the whole remainder.
            if (totalAllocated < jms.maxTotalSessions) {
                entry.value.incrementAndGet()
                totalAllocated++
            }
        }
        // An immutable copy; the counters are not used again.
        destinationSessionCount.mapValues { (_, number) -> number.get() }
    }

    /**
     * Returns the number of sessions spawned for the queue.
     */
    @Throws(Exception::class)
    fun sessionsForQueue(queueName: String): Int {
        // Only configured queue names are found; any other name throws.
        return destinationSessionCount[Pair(DestinationType.QUEUE, queueName)]
            ?: throw Exception("queue $queueName not found")
    }

    /**
     * Returns the number of sessions spawned for the topic.
     */
    @Throws(Exception::class)
    fun sessionsForTopic(topicName: String): Int {
        return destinationSessionCount[Pair(DestinationType.TOPIC, topicName)]
            ?: throw Exception("topic $topicName not found")
    }

    /**
     * Validates this configuration.
     */
    fun validate() {
        jms.validate()
        if (featureKeyFile != null) {
            log.warn { "config 'feature-key-file' is deprecated and ignored, the feature keys are fetched from the Aerospike server." }
        }

        aerospikeClientConfig.validate()
        if (topics.isEmpty() && queues.isEmpty()) {
            throw Exception("no queues or topics configured")
        }
        for (topic in topics) {
            try {
                topic.value.validate()
            } catch (e: Exception) {
                throw Exception("invalid config for topic ${topic.key} - ${e.message ?: ""}", e)
            }
        }
        for (queue in queues) {
            try {
                queue.value.validate()
            } catch (e: Exception) {
                throw Exception("invalid config for queue ${queue.key} - ${e.message ?: ""}", e)
            }
        }

        // This runs after every destination has passed validate(), so allocation only sees
        // validated ratios.
        validateSessionRatios()

        logging.validate()

        jmsInboundServiceConfig?.validate()
    }

    /**
     * The management server runs only when a "service" section is present.
     */
    fun manageServerEnabled(): Boolean {
        return jmsInboundServiceConfig != null
    }

    /**
     * Checks if the user has configured enough sessions to allocate at least one session per destination.
     */
    private fun validateSessionRatios() {
        for ((destination, sessionCount) in destinationSessionCount) {
            // This happens when the floor share is 0 and no leftover reached it. Example:
            // maxTotalSessions 2 with three equal ratios gives 1, 1 and 0.
            if (sessionCount < 1)
                throw Exception("configured sessions insufficient - cannot allocate a session for ${destination.first} ${destination.second}")
        }
    }
}
