/*
 * Pools the session consumers for one destination, with a JmsConsumerFactory and a config sized by
 * poolSize, built through Guice assisted injection; init links the factory back to this pool so
 * session-closed events can invalidate consumers.
 */
package com.aerospike.connect.jms.connection

import com.aerospike.connect.jms.config.JmsProviderConfig
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.google.inject.assistedinject.Assisted
import com.google.inject.name.Named
import jakarta.inject.Inject
import net.engio.mbassy.bus.MBassador
import org.apache.commons.pool2.impl.GenericObjectPool
import org.apache.commons.pool2.impl.GenericObjectPoolConfig

class JmsConsumerPool @Inject constructor(
    jmsProviderConfig: JmsProviderConfig,
    sessionPool: JmsSessionPool,
    metricRegistry: AerospikeMetricRegistry,
    @Named("com.aerospike.connect.jms.inject.JmsPoolModule.POOL_EVENT_BUS") eventBus: MBassador<Any>,
    @Assisted("destination") destination: JmsStore,
    @Assisted("poolSize") poolSize: Int
) : GenericObjectPool<JmsSessionConsumer>(
    JmsConsumerFactory(
        eventBus,
        destination,
        sessionPool,
        jmsProviderConfig,
        metricRegistry
    ),
    getPoolConfig(poolSize)
) {
    companion object {
        private fun getPoolConfig(poolSize: Int) =
            GenericObjectPoolConfig<JmsSessionConsumer>().apply {
                this.minIdle = 0
                this.maxTotal = poolSize
                // With poolSize 4, at most 4 consumers exist and up to 5 may sit idle, so returned
                // consumers are never destroyed for idle excess; with blockWhenExhausted false, a
                // fifth borrow fails at once instead of waiting.
                this.maxIdle = poolSize + 1
                this.blockWhenExhausted = false
            }
    }

    /**
     * factory is the JmsConsumerFactory passed to the superclass constructor above, so the cast
     * always holds.
     */
    init {
        (factory as JmsConsumerFactory).pool = this
    }
}
