/*
 * Exposes the async Aerospike client as suspend functions for put, raw payload write, delete and
 * operate. Each call asks the provider for an event loop and checks that it is one of the
 * configured loops. It then passes a listener built around a fresh CompletableDeferred and awaits
 * that deferred. The coroutine resumes only once the deferred completes. close shuts down the
 * client and then the event loops.
 */
package com.aerospike.connect.aerospike

import com.aerospike.client.AerospikeClient
import com.aerospike.client.Bin
import com.aerospike.client.Key
import com.aerospike.client.Operation
import com.aerospike.client.async.AsyncPayloadWrite
import com.aerospike.client.async.EventLoop
import com.aerospike.client.async.EventLoops
import com.aerospike.client.policy.WritePolicy

import java.io.Closeable

import javax.inject.Provider

import kotlinx.coroutines.CompletableDeferred

class AsyncAerospikeClient(
  private val client: AerospikeClient,
  private val eventLoops: EventLoops,
  private var loopSelectorProvider: Provider<EventLoopSelector>
) : Closeable {

  suspend fun put(writePolicy: WritePolicy?, key: Key, bins: Array<Bin>) {
    // The provider is consulted on every operation, so successive calls can land on different
    // loops.
    val eventLoop = loopSelectorProvider.get().getEventLoop()
    assertValidEventLoop(eventLoop)
    CompletableDeferred<Unit>().apply {
      client.put(eventLoop, AsyncAerospikeClientPutClosure2(this), writePolicy, key, *bins)
      await()
    }
  }

  suspend fun putPayload(writePolicy: WritePolicy?, key: Key, payload: ByteArray) {
    val eventLoop = loopSelectorProvider.get().getEventLoop()
    assertValidEventLoop(eventLoop)
    CompletableDeferred<Unit>().apply {
      with(client) {
        // Pre-serialized payload is written through a raw command on the selected event loop.
        val policy = writePolicy ?: writePolicyDefault
        // Inside with(client), this is the client, so this@apply is needed to hand the deferred to
        // the listener.
        eventLoop.execute(cluster, AsyncPayloadWrite(cluster, AsyncAerospikeClientPutPayloadCommandClosure(this@apply), policy, key, payload, key.namespace))
      }
      await()
    }
  }

  private fun assertValidEventLoop(eventLoop: EventLoop?) {
    // firstOrNull returns null both when nothing matches and when the matched element is null, so
    // a null event loop always throws.
    if (eventLoops.array.firstOrNull { it == eventLoop } == null) {
      throw Exception("event loop $eventLoop is not one of the configured event loops")
    }
  }

  suspend fun delete(policy: WritePolicy?, key: Key) {
    val eventLoop = loopSelectorProvider.get().getEventLoop()
    assertValidEventLoop(eventLoop)
    CompletableDeferred<Unit>().apply {
      client.delete(eventLoop, AsyncAerospikeClientDeleteClosure2(this), policy, key)
      await()
    }
  }

  suspend fun operate(writePolicy: WritePolicy?, key: Key, operations: List<Operation>) {
    val eventLoop = loopSelectorProvider.get().getEventLoop()
    assertValidEventLoop(eventLoop)
    CompletableDeferred<Unit>().apply {
      // The list is copied into an array for the vararg parameter.
      client.operate(eventLoop, AsyncAerospikeClientOperateClosure2(this), writePolicy, key, *operations.toTypedArray())
      await()
    }
  }

  val randomClusterNode: com.aerospike.client.cluster.Node
    get() = client.cluster.getRandomNode()

  override fun close() {
    client.close()
    eventLoops.close()
  }
}
