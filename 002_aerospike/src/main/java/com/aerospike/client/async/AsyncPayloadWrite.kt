/*
 * Sends a caller-built write payload to the node that owns the key's partition and reports the
 * outcome to the listener. The partition is resolved once at construction, and getNode uses it to
 * pick the write node. writeBuffer passes the payload bytes through unchanged, and parseResult
 * turns the reply's result code into success or an AerospikeException.
 */
package com.aerospike.client.async

import com.aerospike.client.AerospikeException
import com.aerospike.client.Key
import com.aerospike.client.ResultCode
import com.aerospike.client.cluster.Cluster
import com.aerospike.client.cluster.Node
import com.aerospike.client.cluster.Partition
import com.aerospike.client.listener.WriteListener
import com.aerospike.client.policy.WritePolicy
import kotlin.experimental.and

class AsyncPayloadWrite(
    cluster: Cluster,
    private val listener: WriteListener,
    writePolicy: WritePolicy,
    private val key: Key,
    private val payload: ByteArray

) : AsyncCommand(writePolicy, true) {

    /**
     * Resolved once in init from the key and policy, then shared by getNode and prepareRetry.
     */
    private val partition: Partition

    init {
        // Initialize partition.
        partition = Partition.write(cluster, writePolicy, key)
    }
    override fun isWrite(): Boolean {
        return true
    }

    override fun getNode(cluster: Cluster): Node {
        return partition.getNodeWrite(cluster)
    }

    override fun writeBuffer() {
        // The whole payload array is the outgoing buffer, with no header added here.
        dataOffset = payload.size
        dataBuffer = payload
    }

    override fun putBuffer(buffer: ByteArray) {
        // Nothing to do; writeBuffer uses the payload as-is.
    }

    override fun parseResult(): Boolean {
        validateHeaderSize()
        val resultCode: Int = (dataBuffer[5] and 0xFF.toByte()).toInt()

        // Zero and KEY_NOT_FOUND_ERROR both count as success, and FILTERED_OUT succeeds unless
        // failOnFilteredOut is set; any other code throws.
        return if (resultCode == 0) {
            true
        } else if (resultCode == ResultCode.KEY_NOT_FOUND_ERROR) {
            true
        } else if (resultCode == ResultCode.FILTERED_OUT) {
            if (policy.failOnFilteredOut) {
                throw AerospikeException(resultCode)
            } else {
                true
            }
        } else {
            throw AerospikeException(resultCode)
        }
    }

    override fun prepareRetry(timeout: Boolean): Boolean {
        // Returning true lets every retry proceed, and the partition is told whether the attempt
        // timed out.
        partition.prepareRetryWrite(timeout)
        return true
    }

    override fun onSuccess() {
        listener.onSuccess(key)
    }

    override fun onFailure(e: AerospikeException) {
        listener.onFailure(e)
    }


}
