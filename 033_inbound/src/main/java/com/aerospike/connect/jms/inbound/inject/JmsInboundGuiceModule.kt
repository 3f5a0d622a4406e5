/*
 * Assembles the root Guice configuration for the JMS inbound connector from one JmsInboundConfig.
 * It installs the inbound module with one source per configured topic and queue, each carrying its
 * own parser module and a binding of the transformer invoker to the JMS implementation. It then
 * adds the Aerospike client, logging, metrics and JMS pool modules and binds the connector's
 * feature string, plus the manage server config when that server is enabled. Providers expose the
 * full config and the Aerospike client config.
 */
package com.aerospike.connect.jms.inbound.inject

import com.aerospike.connect.aerospike.config.AerospikeClientConfig
import com.aerospike.connect.inbound.InboundModule
import com.aerospike.connect.inbound.config.SourceInfo
import com.aerospike.connect.inbound.config.SourceType
import com.aerospike.connect.inbound.transformer.AbstractInboundTransformerInvoker
import com.aerospike.connect.inject.AerospikeGuiceModule
import com.aerospike.connect.jms.inbound.config.JmsDestinationConfig
import com.aerospike.connect.jms.inbound.config.JmsInboundConfig
import com.aerospike.connect.jms.inbound.parser.inject.JmsInboundParserGuiceModule
import com.aerospike.connect.jms.inbound.transformer.JmsInboundTransformerInvoker
import com.aerospike.connect.jms.inject.JmsPoolModule
import com.aerospike.connect.logging.AboutConnector
import com.aerospike.connect.logging.inject.LoggingGuiceModule
import com.aerospike.connect.metrics.inject.MetricsGuiceModule
import com.aerospike.connect.metrics.manage.config.ManageServerConfig
import com.google.inject.AbstractModule
import com.google.inject.Provides
import com.google.inject.name.Names
import jakarta.inject.Inject
import jakarta.inject.Singleton

class JmsInboundGuiceModule(
    private val jmsInboundConfig: JmsInboundConfig
) :
    AbstractModule() {

    override fun configure() {
        installInboundModule()

        install(AerospikeGuiceModule(jmsInboundConfig.aerospikeClientConfig))

        install(
            LoggingGuiceModule(
                jmsInboundConfig.logging,
                mapOf(
                    "message-parser" to "off",
                )
            )
        )

        val tickerIntervalSeconds = jmsInboundConfig.logging.tickerIntervalSeconds
        // Metrics use the service's cluster name when the service section and its name are both
        // set, and fall back to AboutConnector.name otherwise.
        val metricsClusterName = jmsInboundConfig.jmsInboundServiceConfig?.clusterName ?: AboutConnector.name
        install(MetricsGuiceModule(tickerIntervalSeconds, metricsClusterName))

        install(JmsPoolModule(jmsInboundConfig.jms, 0, true))

        bind(String::class.java)
            .annotatedWith(
                Names.named("com.aerospike.connect.jms.inbound.JmsInboundConnector.FEATURE_ANNOTATION")
            )
            .toInstance(JMS_FEATURE)

        // If manageServerEnabled() returns true while jmsInboundServiceConfig is null, the !!
        // throws a NullPointerException during configuration.
        if (jmsInboundConfig.manageServerEnabled()) {
            bind(ManageServerConfig::class.java)
                .toInstance(jmsInboundConfig.jmsInboundServiceConfig!!.manageServerConfig)
        }
    }

    private fun installInboundModule() {
        val topics = jmsInboundConfig.topics
        val queues = jmsInboundConfig.queues
        val topicSources = topics.mapKeys { SourceInfo(SourceType.TOPIC, it.key) }
        val queueSources = queues.mapKeys { SourceInfo(SourceType.QUEUE, it.key) }
        // Keys from the two maps cannot clash because they differ in SourceType, so the merged map
        // keeps every topic followed by every queue; for example, topics {a} and queues {a} give
        // TOPIC a and QUEUE a.
        val configuredSources = topicSources + queueSources
        // Subscription ids are the bare names, so in that example the list is [a, a].
        val subscriptionIds = topics.keys.toList() + queues.keys.toList()
        // Each source gets its own module list; the cast throws ClassCastException if a config
        // value is not a JmsDestinationConfig.
        val guiceModuleMap = configuredSources.mapValues {
            listOf(
                JmsInboundParserGuiceModule(it.value as JmsDestinationConfig),
                object : AbstractModule() {
                    override fun configure() {
                        this.bind(AbstractInboundTransformerInvoker::class.java)
                            .to(JmsInboundTransformerInvoker::class.java)
                    }
                }
            )
        }
        install(
            InboundModule(
                subscriptionIds,
                configuredSources,
                guiceModuleMap
            )
        )
    }

    @Provides
    @Singleton
    @Inject
    fun config(): JmsInboundConfig {
        return jmsInboundConfig
    }


    @Provides
    @Singleton
    private fun getAerospikeClientConfig(): AerospikeClientConfig {
        return jmsInboundConfig.aerospikeClientConfig
    }

    companion object {
        const val JMS_FEATURE = "mesg-jms-connector"
    }
}
