/*
 * Replays outbound change records against an Aerospike cluster as deletes or writes. dispatch
 * checks the record type, takes a client from the provider on each call, converts the metadata key
 * and builds a per-record WritePolicy. It then either deletes the key or puts every bin.
 * getWritePolicy marks each request as XDR, applies the configured timeouts and copies the
 * record's delete or write metadata.
 */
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
    private val aerospikeClientConfig: AerospikeClientConfig,
) : OutboundDispatcher<TopicOutboundRoute> {

    /**
     * Throws for any record that is not an AerospikeOutboundRecord; the route is not read.
     */
    override suspend fun dispatch(recordOut: OutboundRecord, route: TopicOutboundRoute) {
        val record = recordOut as? AerospikeOutboundRecord
            ?: throw Exception("record type mismatch, should be ${AerospikeOutboundRecord::class.java} but is ${recordOut::class.java}")
        val aerospikeClient = clientProvider.get()
        val key = record.metadata.key.toAerospikeKey()
        val policy = getWritePolicy(record)

        if (record.isDelete) {
            log.trace { "deleting record $key" }
            aerospikeClient.delete(policy, key)
            log.trace { "deleting record $key success" }
        } else {
            log.trace { "writing record $key" }
            // The bin list is turned into an array and spread as varargs, so all bins go in one
            // put.
            aerospikeClient.put(policy, key, *record.bins.toTypedArray())
            log.trace { "writing record $key success" }
        }
    }

    private fun getWritePolicy(record: AerospikeOutboundRecord): WritePolicy {
        val writePolicy = WritePolicy()
        writePolicy.xdr = true
        writePolicy.socketTimeout = aerospikeClientConfig.socketTimeout
        writePolicy.totalTimeout = aerospikeClientConfig.totalTimeout
        // A delete only gets the durable-delete flag; generation, expiration and exists-action
        // apply to writes only.
        if (record.isDelete) {
            writePolicy.durableDelete = record.isDurableDelete
        } else {
            // A null generation or time-to-live leaves the WritePolicy default in place.
            record.metadata.generation?.let {
                writePolicy.generation = it
            }
            record.metadata.timeToLive?.let {
                writePolicy.expiration = it
            }
            writePolicy.generationPolicy = record.metadata.generationPolicy
            writePolicy.recordExistsAction = record.metadata.recordExistsAction
            // The user key is sent only when the record carries one.
            writePolicy.sendKey = record.metadata.key.userKey != null
        }
        return writePolicy
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
