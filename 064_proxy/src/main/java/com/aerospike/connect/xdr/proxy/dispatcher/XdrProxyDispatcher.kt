/*
 * Replays records received over XDR onto an Aerospike cluster through the shared AerospikeService.
 * A record already transformed by the custom message transformer carries its own operation, which
 * is executed unchanged. A plain XDR record becomes a pass-through write or a delete, keyed and
 * configured from the first metadata entry. getWritePolicy turns that metadata plus the client
 * timeouts into the WritePolicy, so generation, expiry and delete behaviour all come from it.
 */
package com.aerospike.connect.xdr.proxy.dispatcher

import com.aerospike.client.policy.WritePolicy
import com.aerospike.connect.aerospike.config.AerospikeClientConfig
import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.inbound.aerospike.AerospikeService
import com.aerospike.connect.inbound.operation.AerospikeDeleteOperation
import com.aerospike.connect.inbound.operation.AerospikePassThroughOperation
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.outbound.AerospikeOperation
import com.aerospike.connect.outbound.OutboundDispatcher
import com.aerospike.connect.outbound.format.OutboundRecord
import com.aerospike.connect.outbound.parser.XdrOutboundRecord
import com.aerospike.connect.outbound.routing.OutboundRoute
import com.aerospike.connect.xdr.proxy.formatter.XdrProxyTransformOutboundRecord
import jakarta.inject.Inject
import jakarta.inject.Singleton

@Singleton
class XdrProxyDispatcher @Inject constructor(
    private val aerospikeService: AerospikeService,
    private val aerospikeClientConfig: AerospikeClientConfig,
) : OutboundDispatcher {

    override suspend fun dispatch(
        xdrRecordMetadataList: List<XdrRecordMetadata>,
        recordOut: OutboundRecord<*>,
        route: OutboundRoute<*>,
    ) {
        if (recordOut is XdrProxyTransformOutboundRecord) {
            // the custom message transformer's operation
            aerospikeService.execute(recordOut.aerospikeOperation)
            return
        }
        // Any other record type fails the dispatch with an exception naming both classes.
        val record = recordOut as? XdrOutboundRecord
            ?: throw Exception("record type mismatch, should be ${XdrOutboundRecord::class.java} but is ${recordOut::class.java}")

        // Only the first metadata entry is used, and an empty list makes first() throw
        // NoSuchElementException.
        val metadata = xdrRecordMetadataList.first()
        val key = metadata.key.toAerospikeKey()
        val policy = getWritePolicy(metadata)
        // Entries in ignoreErrors that are not Int are dropped without notice, and duplicate codes
        // collapse into one.
        val ignoreErrorCodes = record.ignoreErrors.filterIsInstance<Int>().toSet()

        if (!metadata.operation.isDelete) {
            // put record: the XDR payload is the write as the source cluster shipped it
            log.trace { "writing record $key" }
            aerospikeService.execute(AerospikePassThroughOperation(key, policy, record.value, ignoreErrorCodes))
            log.trace { "writing record $key success" }
        } else {
            // delete record
            log.trace { "deleting record $key" }
            aerospikeService.execute(AerospikeDeleteOperation(key, policy, ignoreErrorCodes))
            log.trace { "deleting record $key success" }
        }
    }

    internal fun getWritePolicy(metadata: XdrRecordMetadata): WritePolicy {
        val policy = WritePolicy()
        policy.xdr = true
        // Generation and expiration keep the WritePolicy defaults whenever the metadata leaves
        // them null.
        metadata.generation?.let { policy.generation = it }
        policy.generationPolicy = metadata.generationPolicy
        metadata.timeToLive?.let { policy.expiration = it }
        policy.recordExistsAction = metadata.recordExistsAction
        policy.socketTimeout = aerospikeClientConfig.socketTimeout
        policy.totalTimeout = aerospikeClientConfig.totalTimeout

        // A DURABLE_DELETE sets durableDelete true but leaves sendKey at its default, while a
        // write with a user key sets sendKey true and leaves durableDelete alone.
        if (metadata.operation.isDelete) {
            policy.durableDelete = metadata.operation == AerospikeOperation.DURABLE_DELETE
        } else {
            policy.sendKey = metadata.key.userKey != null
        }
        return policy
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
