/*
 * Sends inbound record operations to an Aerospike client and asks the cluster which licensed
 * features are enabled. execute picks a private helper by the operation's concrete type; each
 * helper gets a client from the provider and issues a put, delete, operate or payload put.
 * Composite operations call execute again for each child, in order. An error from a single-record
 * operation is swallowed only when it is an AerospikeException whose result code is in that
 * operation's ignore list; every other throwable is rethrown. isFeatureEnabled reads the edition
 * and feature-key info strings from one random node.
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
import com.google.common.base.Joiner

import jakarta.inject.Inject
import jakarta.inject.Singleton

import javax.inject.Provider

import mu.KLogger
import mu.KotlinLogging

import org.apache.commons.collections4.CollectionUtils

@Singleton
class AerospikeService @Inject constructor(
    private val asyncAerospikeClientProvider: Provider<AsyncAerospikeClient>
) {
    companion object {
        private val logger: KLogger = KotlinLogging.logger {}
    }

    /**
     * Debug text is built inside the lambda, so the key and operation are formatted only when
     * debug logging is on.
     */
    suspend fun execute(aerospikeRecordOperation: AerospikeRecordOperation) {
        logger.debug {
            if (aerospikeRecordOperation is AerospikeSingleRecordOperation) {
                "Aerospike operation - Key: ${aerospikeRecordOperation.key} " +
                    "Operation: $aerospikeRecordOperation"
            } else {
                "Aerospike operation - Operation: $aerospikeRecordOperation"
            }
        }

        try {
            when (aerospikeRecordOperation) {
                is AerospikePutOperation ->
                    writeRecord(aerospikeRecordOperation)

                is AerospikeDeleteOperation ->
                    deleteRecord(aerospikeRecordOperation)

                is AerospikeOperateOperation ->
                    executeOperateCommand(aerospikeRecordOperation)

                is AerospikePassThroughOperation ->
                    executePassThroughOperation(aerospikeRecordOperation)

                is AerospikeCompositeRecordOperation -> {
                    // CollectionUtils.isEmpty treats null and empty alike. The exception thrown
                    // here reaches the catch below and is rethrown, because it is not an
                    // AerospikeException.
                    if (CollectionUtils.isEmpty(aerospikeRecordOperation.operations)) {
                        throw InvalidAerospikeRecordOperationException(
                            "operations empty, at least one AerospikeSingleRecordOperation should be there"
                        )
                    }

                    // Children run one after another, and each nested execute has its own catch.
                    // An ignored error in one child lets the next child run, while a rethrown
                    // error ends the loop and skips the remaining children.
                    for (operation in aerospikeRecordOperation.operations) {
                        execute(operation)
                    }
                }

                is AerospikeSkipRecordOperation ->
                    throw SkipMessageException()

                else ->
                    throw InvalidAerospikeRecordOperationException(
                        "unknown implementation ${aerospikeRecordOperation.javaClass} found for AerospikeRecordOperation"
                    )
            }
        } catch (t: Throwable) {
            // All three conditions must hold. For example, if ignoreErrorCodes contains 2 and the
            // delete fails with result code 2, the error is logged and execute returns normally; a
            // composite operation is not a single-record operation, so its own list is never
            // consulted here.
            if (t is AerospikeException
                && aerospikeRecordOperation is AerospikeSingleRecordOperation
                && aerospikeRecordOperation.ignoreErrorCodes.contains(t.resultCode)
            ) {
                logger.debug(t) {
                    "Aerospike error=${t.resultCode} ignored on operation=$aerospikeRecordOperation " +
                        "key=${aerospikeRecordOperation.key}, " +
                        "write policy=${aerospikeRecordOperation.writePolicy}, " +
                        "ignore error codes=${aerospikeRecordOperation.ignoreErrorCodes}"
                }
            } else {
                // Rethrowing the original throwable keeps its type, so callers still receive
                // SkipMessageException or the validation exception unchanged.
                throw t
            }
        }
    }

    private suspend fun executePassThroughOperation(
        aerospikePassThroughOperation: AerospikePassThroughOperation
    ) {
        // No payload or key checks are made here, unlike the put and operate paths.
        asyncAerospikeClientProvider.get().putPayload(
            aerospikePassThroughOperation.writePolicy,
            aerospikePassThroughOperation.key,
            aerospikePassThroughOperation.payload
        )
    }

    //validate feature key
    fun isFeatureEnabled(feature: String): Boolean {
        // One randomly chosen node answers for the whole cluster. The edition request below sits
        // outside the try, so its exceptions reach the caller.
        val node = asyncAerospikeClientProvider.get().randomClusterNode
        //feature keys are only checked on enterprise edition
        return if (isEnterpriseEdition(node)) {
            //feature key tells which Aerospike features are licensed to be used.
            try {
                val features = getFeatureKeyInfo(node)
                logger.debug(Joiner.on(",").withKeyValueSeparator("=").join(features))

                //If the desired feature key is enabled, it will be true in the map
                val value = features[feature]
                // toBoolean accepts only "true", ignoring case, so a missing name or any other
                // value falls through to false.
                if (value?.toBoolean() == true) {
                    return true
                }
            } catch (e: Exception) {
                // Failures in the feature-key request or in parsing are logged here and turn into
                // a false result.
                logger.error(e) { "Exception on feature key validation" }
            }

            return false
        } else {
            false
        }
    }

    private fun isEnterpriseEdition(node: Node): Boolean {
        val infoEdition = Info.request(null, node, "edition")

        // This is a case-insensitive substring match; any other reply counts as Community.
        val isEnterprise = infoEdition.contains("Enterprise", ignoreCase = true)

        logger.debug("Aerospike ${if (isEnterprise) "Enterprise" else "Community"} Edition")

        return isEnterprise
    }

    /**
     * For example, "a=true; b=x=y;junk" becomes {a=true, b=x=y}. The limit of 2 keeps later '='
     * signs in the value, entries without '=' are dropped, and a repeated name keeps its last
     * value.
     */
    private fun getFeatureKeyInfo(node: Node): Map<String, String> {
        val features = Info.request(null, node, "feature-key")

        //parse the "name=value;name=value" features string into a map
        return features!!.split(";")
            .map { it.trim().split("=", limit = 2) }
            .filter { it.size == 2 }
            .associate { it[0] to it[1] }
    }

    private suspend fun deleteRecord(aerospikeDeleteOperation: AerospikeDeleteOperation) {
        val client = asyncAerospikeClientProvider.get()
        client.delete(aerospikeDeleteOperation.writePolicy, aerospikeDeleteOperation.key)
    }

    private suspend fun writeRecord(aerospikePutOperation: AerospikePutOperation) {
        // Null or empty bins are rejected before a client is requested, so nothing is sent to the
        // server.
        if (CollectionUtils.isEmpty(aerospikePutOperation.bins)) {
            throw InvalidAerospikeRecordOperationException(
                "bins empty, cannot write record with no bins"
            )
        }

        val client = asyncAerospikeClientProvider.get()
        client.put(
            aerospikePutOperation.writePolicy,
            aerospikePutOperation.key,
            *aerospikePutOperation.bins.toTypedArray()
        )
    }

    private suspend fun executeOperateCommand(
        aerospikeOperateOperation: AerospikeOperateOperation
    ) {
        // An operate call needs at least one operation; null or empty lists are rejected before
        // the client is used.
        if (CollectionUtils.isEmpty(aerospikeOperateOperation.operations)) {
            throw InvalidAerospikeRecordOperationException(
                "operations empty, at least one operation should be there"
            )
        }

        val client = asyncAerospikeClientProvider.get()
        client.operate(
            aerospikeOperateOperation.writePolicy,
            aerospikeOperateOperation.key,
            aerospikeOperateOperation.operations
        )
    }

    fun close() {
        // This closes whatever client the provider returns at shutdown.
        asyncAerospikeClientProvider.get().close()
    }
}
