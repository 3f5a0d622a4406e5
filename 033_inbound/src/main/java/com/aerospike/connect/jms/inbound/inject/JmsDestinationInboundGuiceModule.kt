/*
 * Builds the Guice bindings for one inbound JMS destination from the constructor arguments: its
 * SourceInfo, optional record mapping, consumer count, transaction size, receive timeout and
 * ignored Aerospike error codes. A singleton JmsConsumerPool is created from the same source,
 * converted back to a JmsStore, and sized by the same consumer count that is bound here.
 */
package com.aerospike.connect.jms.inbound.inject

import com.aerospike.connect.inbound.config.RecordMappingConfig
import com.aerospike.connect.inbound.config.SourceInfo
import com.aerospike.connect.jms.connection.JmsConsumerPool
import com.aerospike.connect.jms.connection.JmsConsumerPoolFactory
import com.aerospike.connect.jms.inbound.config.JmsDestinationConfig
import com.aerospike.connect.jms.inbound.converter.JmsStoreSourceInfoConverter
import com.google.inject.AbstractModule
import com.google.inject.Provides
import com.google.inject.TypeLiteral
import com.google.inject.name.Names
import jakarta.inject.Inject
import jakarta.inject.Singleton

class JmsDestinationInboundGuiceModule(
    private val sourceInfo: SourceInfo,
    private val config: JmsDestinationConfig,
    private val numConsumers: Int
) : AbstractModule() {

    override fun configure() {
        bind(SourceInfo::class.java)
            .toInstance(sourceInfo)
        // RecordMappingConfig is bound only when the destination configures a mapping; otherwise
        // the injector has no binding for that type.
        if (config.mapping != null) {
            bind(RecordMappingConfig::class.java)
                .toInstance(config.mapping!!)
        }
        bind(Int::class.java)
            .annotatedWith(Names.named("com.aerospike.connect.jms.inbound.inject.JMS_DESTINATION_INBOUND_NUM_CONSUMERS"))
            .toInstance(numConsumers)
        bind(Int::class.java)
            .annotatedWith(Names.named("com.aerospike.connect.jms.inbound.inject.JMS_DESTINATION_INBOUND_TRANSACTION_SIZE"))
            .toInstance(config.jmsTransactionSize)
        bind(Long::class.java)
            .annotatedWith(Names.named("com.aerospike.connect.jms.inbound.inject.JMS_DESTINATION_MESSAGE_RECEIVE_TIMEOUT"))
            .toInstance(config.jmsMessageReceiveTimeout)
        // A TypeLiteral keeps the Set<Int> type argument in the binding key, which a plain class
        // literal would lose to erasure.
        bind(object : TypeLiteral<Set<Int>>() {})
            .annotatedWith(Names.named("com.aerospike.connect.jms.inbound.inject.JMS_DESTINATION_IGNORE_AEROSPIKE_ERROR_CODES"))
            .toInstance(config.aerospikeOperation.ignoreErrorCodes)
    }

    @Provides
    @Singleton
    @Inject
    fun getConsumerPool(jmsConsumerPoolFactory: JmsConsumerPoolFactory): JmsConsumerPool {
        // Because this provider is a singleton, the pool is created once per injector, on its
        // first request.
        return jmsConsumerPoolFactory.createConsumerPool(
            JmsStoreSourceInfoConverter.toJmsStore(sourceInfo),
            numConsumers
        )
    }

    @Provides
    @Singleton
    @Inject
    fun getJmsDestinationRecordMappingConfig(): JmsDestinationConfig {
        return config
    }
}
