package com.aerospike.connect.xdr.proxy.dispatcher

import com.aerospike.client.policy.WritePolicy
import com.aerospike.connect.aerospike.AsyncAerospikeClient
import com.aerospike.connect.aerospike.config.AerospikeClientConfig
import com.aerospike.connect.outbound.OutboundDispatcher
import com.aerospike.connect.outbound.parser.AerospikeOutboundRecord
import com.aerospike.connect.outbound.parser.OutboundRecord
import com.aerospike.connect.outbound.router.TopicOutboundRoute
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import mu.KotlinLogging

@Singleton
class XdrProxyDispatcher @Inject constructor(
    private val clientProvider: Provider<AsyncAerospikeClient>,
    private var loopSelectorProvider: Provider<EventLoopSelector>,
    private val aerospikeClientConfig: AerospikeClientConfig,
) : OutboundDispatcher<TopicOutboundRoute> {

    override suspend fun dispatch(recordOut: OutboundRecord, route: TopicOutboundRoute) {
        val record = recordOut as? AerospikeOutboundRecord
            ?: throw Exception("record type mismatch, should be ${AerospikeOutboundRecord::class.java} but is ${recordOut::class.java}")

        val aerospikeClient = clientProvider.get()
        val eventLoopSelector = loopSelectorProvider.get()
        val loop = eventLoopSelector.getEventLoop()
        val key = record.key.toAerospikeKey()
        val policy = getWritePolicy(record)

        if (!record.delete()) {
            // put record
            log.trace { "writing record $key" }
            aerospikeClient.put(loop, policy, key, *record.bins.toTypedArray())
            log.trace { "writing record $key success" }
        } else {
            // delete record
            log.trace { "deleting record $key" }
            aerospikeClient.delete(loop, policy, key)
            log.trace { "deleting record $key success" }
        }
    }

    private fun getWritePolicy(record: AerospikeOutboundRecord): WritePolicy {
        val policy = WritePolicy()
        policy.xdr = true
        val metadata = record.metadata
        metadata?.generation?.let { policy.generation = it }
        metadata?.generationPolicy?.let { policy.generationPolicy = it }
        metadata?.timeToLive?.let { policy.expiration = it }
        metadata?.recordExistsAction?.let { policy.recordExistsAction = it }
        policy.socketTimeout = aerospikeClientConfig.socketTimeout
        policy.totalTimeout = aerospikeClientConfig.totalTimeout

        if (record.delete()) {
            policy.durableDelete = record.durableDelete()
        } else {
            policy.sendKey = record.key.userKey != null
            metadata?.let {
                policy.expiration = it.timeToLive
            }
        }
        return policy
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
