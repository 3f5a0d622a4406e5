/*
 * Sends a caller-supplied, already-encoded write payload as an asynchronous write command and
 * reports the outcome to a WriteListener. The key's write partition is resolved once at
 * construction and is shared by node selection and retry preparation. The payload itself becomes
 * the outgoing buffer, so putBuffer does nothing. parseResult reads the result code from the
 * response header and treats success, key-not-found and, unless the policy says otherwise,
 * filtered-out as success.
 */
package com.aerospike.client.async

import com.aerospike.client.AerospikeException
import com.aerospike.client.Key
import com.aerospike.client.ResultCode
import com.aerospike.client.cluster.Cluster
import com.aerospike.client.cluster.Node
import com.aerospike.client.cluster.Partition
import com.aerospike.client.listener.WriteListener
import com.aerospike.client.metrics.LatencyType
import com.aerospike.client.policy.WritePolicy

class AsyncPayloadWrite(
   cluster: Cluster,
   private val listener: WriteListener,
   writePolicy: WritePolicy,
   private val key: Key,
   private val payload: ByteArray,
   namespace: String,
) : AsyncCommand(writePolicy, true) {

   private val partition = Partition.write(cluster, writePolicy, key)

   override fun isWrite(): Boolean {
      return true
   }

   override fun getNode(cluster: Cluster): Node {
      return partition.getNodeWrite(cluster)
   }

   override fun getLatencyType(): LatencyType {
      return LatencyType.WRITE
   }

   /**
    * The supplied payload is sent directly
    */
   override fun writeBuffer() {
      // The offset is set to the payload's full length, so the whole supplied array counts as the
      // encoded request.
      dataOffset = payload.size
      dataBuffer = payload
   }

   override fun putBuffer(buffer: ByteArray) {
      // ignored
   }

   override fun parseResult(): Boolean {
      // The check runs before dataBuffer[5] is read, so shorter responses fail with a parse error
      // instead of reading the wrong bytes.
      if (receiveSize < 22) {
         throw AerospikeException.Parse("Invalid receive size: " + this.receiveSize)
      }

      // The result code is the single byte at index 5 of the response header.
      val resultCode = dataBuffer[5].toInt()

      if (resultCode == 0) {
         return true
      }

      // A missing key is still reported to the listener as onSuccess.
      if (resultCode == ResultCode.KEY_NOT_FOUND_ERROR) {
         return true
      }

      // A filtered-out record fails only when policy.failOnFilteredOut is set.
      if (resultCode == ResultCode.FILTERED_OUT) {
         if (policy.failOnFilteredOut) {
            throw AerospikeException(resultCode)
         }
         return true
      }

      throw AerospikeException(resultCode)
   }

   override fun prepareRetry(timeout: Boolean): Boolean {
      partition.prepareRetryWrite(timeout)
      // Always returns true, so the command stays eligible for retry.
      return true
   }

   override fun onSuccess() {
      listener.onSuccess(key)
   }

   override fun onFailure(e: AerospikeException) {
      listener.onFailure(e)
   }
}
