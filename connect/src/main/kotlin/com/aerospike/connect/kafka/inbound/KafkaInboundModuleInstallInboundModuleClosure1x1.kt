package com.aerospike.connect.kafka.inbound

import com.aerospike.connect.inbound.transformer.AbstractInboundTransformerInvoker
import com.aerospike.connect.kafka.inbound.transformer.KafkaInboundTransformerInvoker
import com.google.inject.AbstractModule

/**
 * The module [KafkaInboundModule] installs in each topic's injector: the Kafka transformer invoker.
 */
internal class KafkaInboundModuleInstallInboundModuleClosure1x1 : AbstractModule() {
    override fun configure() {
        bind(AbstractInboundTransformerInvoker::class.java).to(KafkaInboundTransformerInvoker::class.java)
    }
}
