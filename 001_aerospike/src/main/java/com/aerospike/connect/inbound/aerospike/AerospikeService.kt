/*
 * Routes inbound record operations to an Aerospike client by their concrete type, and reports
 * whether a named feature is enabled in the cluster's feature key. execute matches each operation
 * type to a private helper, which validates the operation and calls the client fetched from the
 * provider. Composite operations are unpacked, and each member is executed recursively in order.
 * Errors from every branch are caught once in execute: an AerospikeException whose result code is
 * listed in a single-record operation's ignore codes is logged and swallowed, and anything else is
 * rethrown.
 */
package com.aerospike.connect.inbound.aerospike

import com.aerospike.client.AerospikeException
import com.aerospike.client.Info
import com.aerospike.client.cluster.Node
import com.aerospike.connect.aerospike.AsyncAerospikeClient
import com.aerospike.connect.inbound.exception.InvalidAerospikeRecordOperationException
import com.aerospike.connect.inbound.exception.SkipMessageException
import com.aerospike.connect.inbound.operation.AerospikeCompositeRecordOperation
import com.aerospike.connect.inbound.operation.AerospikeDeleteOperation
import com.aerospike.connect.inbound.operation.AerospikeOperateOperation
import com.aerospike.connect.inbound.operation.AerospikePassThroughOperation
import com.aerospike.connect.inbound.operation.AerospikePutOperation
import com.aerospike.connect.inbound.operation.AerospikeRecordOperation
import com.aerospike.connect.inbound.operation.AerospikeSingleRecordOperation
import com.aerospike.connect.inbound.operation.AerospikeSkipRecordOperation
import com.aerospike.connect.logging.KotlinLogging
import com.google.common.base.Joiner

import jakarta.inject.Inject
import jakarta.inject.Singleton

import javax.inject.Provider

import org.apache.commons.collections4.CollectionUtils


@Singleton
class AerospikeService @Inject constructor(
    private val asyncAerospikeClientProvider: Provider<AsyncAerospikeClient>
) {

    companion object {
        private val logger = KotlinLogging.logger {}
    }

    /**
     * Suspends until the client call finishes. A skip operation is signalled by throwing
     * SkipMessageException, and empty or unrecognised operations raise
     * InvalidAerospikeRecordOperationException.
     */
    suspend fun execute(aerospikeRecordOperation: AerospikeRecordOperation) {
        logger.debug {
            if (aerospikeRecordOperation is AerospikeSingleRecordOperation) {
                "Aerospike operation - Key: ${
                    (aerospikeRecordOperation as AerospikeSingleRecordOperation).key
                } Operation: $aerospikeRecordOperation"
            } else {
                "Aerospike operation - Operation: $aerospikeRecordOperation"
            }
        }
        try {
            when (aerospikeRecordOperation) {
                is AerospikePutOperation -> writeRecord(aerospikeRecordOperation)
                is AerospikeDeleteOperation -> deleteRecord(aerospikeRecordOperation)
                is AerospikeOperateOperation -> executeOperateCommand(aerospikeRecordOperation)
                is AerospikePassThroughOperation -> executePassThroughOperation(aerospikeRecordOperation)
                is AerospikeCompositeRecordOperation -> {
                    // CollectionUtils.isEmpty treats a null list the same as an empty one, so both
                    // are rejected before anything is written.
                    if (CollectionUtils.isEmpty(aerospikeRecordOperation.getOperations())) {
                        throw InvalidAerospikeRecordOperationException(
                            "operations empty, " +
                                    "at least one AerospikeSingleRecordOperation should be there"
                        )
                    }
                    // Members run one after another, and each recursive call has its own catch. An
                    // ignored error on one member lets the loop continue. A rethrown error stops
                    // the remaining members, and members that already succeeded stay written.
                    for (aerospikeSingleRecordOperation in aerospikeRecordOperation.getOperations()) {
                        execute(aerospikeSingleRecordOperation)
                    }
                }

                is AerospikeSkipRecordOperation -> throw SkipMessageException()
                else -> throw InvalidAerospikeRecordOperationException(
                    "unknown implementation " +
                            aerospikeRecordOperation.javaClass + " found for AerospikeRecordOperation"
                )
            }
        } catch (t: Throwable) {
            // Only single-record operations can ignore errors. A composite never matches here,
            // because any ignorable member error was already swallowed inside that member's own
            // execute call.
            if (t is AerospikeException
                && aerospikeRecordOperation is AerospikeSingleRecordOperation
                && aerospikeRecordOperation.ignoreErrorCodes.contains(t.resultCode)
            ) {
                logger.debug(t) {
                    "Aerospike error=" + t.resultCode + " ignored on operation=" + aerospikeRecordOperation + " key=" + aerospikeRecordOperation.key + ", write policy=" + aerospikeRecordOperation.writePolicy + ", ignore error codes=" + aerospikeRecordOperation.ignoreErrorCodes
                }
            } else {
                // Everything not ignored goes back to the caller, including SkipMessageException
                // and the validation exceptions thrown above.
                throw t
            }
        }
    }

    private suspend fun executePassThroughOperation(aerospikePassThroughOperation: AerospikePassThroughOperation) {
        asyncAerospikeClientProvider.get().putPayload(aerospikePassThroughOperation.writePolicy,
            aerospikePassThroughOperation.key,
            aerospikePassThroughOperation.payload)
    }

    /**
     * Returns true only when the node reports an Enterprise edition and its feature-key map has
     * the feature with a value that toBoolean reads as true, in any letter case. Community
     * edition, a missing key, or an exception while reading feature keys all give false. The
     * edition request sits outside the try, so its exceptions propagate.
     */
    fun isFeatureEnabled(feature: String): Boolean {
        // A single randomly chosen node is queried, not the whole cluster.
        val node = asyncAerospikeClientProvider.get().randomClusterNode

        // Feature key validation is only for Enterprise edition
        if (isEnterpriseEdition(node)) {
            try {
                val features = getFeatureKeyInfo(node)

                logger.debug(Joiner.on(",").withKeyValueSeparator("=").join(features))

                if ((features[feature]?.toBoolean() == true)) {
                    return true
                }
            } catch (e: Exception) {
                logger.error(e) { "Exception on feature key validation" }
            }
        } else {
            return false
        }

        return false
    }

    private fun isEnterpriseEdition(node: Node): Boolean {
        // Any edition string containing "enterprise" in any letter case counts as Enterprise.
        val infoEdition: String = Info.request(null, node, "edition")

        val enterprise = infoEdition.contains("Enterprise", ignoreCase = true)
        logger.debug("Aerospike " + (if (enterprise) "Enterprise" else "Community") + " Edition")
        return enterprise
    }

    private fun getFeatureKeyInfo(node: Node): Map<String, String> {
        // When the response is null, the !! throws, which the try in isFeatureEnabled logs and
        // turns into false.
        val features: String = Info.request(null, node, "feature-key")!!

        // For example, "a=true; b=x=y;c" splits on ";" and trims each entry, then splits it at the
        // first "=" only, giving {a=true, b=x=y}. Entries without "=" such as "c" are dropped, and
        // a repeated key keeps its last value.
        return features
            .split(";")
            .map { it.trim().split("=", limit = 2) }
            .filter { it.size == 2 }
            .associate { it[0] to it[1] }
    }

    private suspend fun deleteRecord(aerospikeDeleteOperation: AerospikeDeleteOperation) {
        asyncAerospikeClientProvider.get().delete(aerospikeDeleteOperation.writePolicy, aerospikeDeleteOperation.key)
    }

    private suspend fun writeRecord(aerospikePutOperation: AerospikePutOperation) {
        // Rejects null or empty bins before the client is contacted.
        if (CollectionUtils.isEmpty(aerospikePutOperation.bins)) {
            throw InvalidAerospikeRecordOperationException("bins empty, cannot write record with no bins")
        }
        // The bin list is spread into the client's vararg parameter.
        asyncAerospikeClientProvider.get().put(aerospikePutOperation.writePolicy,
            aerospikePutOperation.key,
            *aerospikePutOperation.bins.toTypedArray())
    }

    private suspend fun executeOperateCommand(aerospikeOperateOperation: AerospikeOperateOperation) {
        // A null or empty operation list is rejected before the client is called.
        if (CollectionUtils.isEmpty(aerospikeOperateOperation.operations)) {
            throw InvalidAerospikeRecordOperationException("operations empty, at least one operation should be there")
        }
        asyncAerospikeClientProvider.get().operate(aerospikeOperateOperation.writePolicy,
            aerospikeOperateOperation.key,
            aerospikeOperateOperation.operations)
    }

    /**
     * close the client connection to aerospike cluster
     */
    fun close() {
        // Closes whichever client the provider returns at the moment of the call.
        asyncAerospikeClientProvider.get().close()
    }
}
