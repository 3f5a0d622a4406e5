/*
 * Builds an async client and a blocking AerospikeClient from one injector over a YAML seed config.
 * It then drives one key through put, operate, a refused create-only put, a delete and a raw wire
 * payload. After each step the test reads the record back through the blocking client, so every
 * assertion checks what the async call left in the database.
 */
package com.aerospike.connect.aerospike

import com.aerospike.client.AerospikeClient
import com.aerospike.client.AerospikeException
import com.aerospike.client.Bin
import com.aerospike.client.Key
import com.aerospike.client.Operation
import com.aerospike.client.ResultCode
import com.aerospike.client.Value
import com.aerospike.client.command.WireMessage
import com.aerospike.client.policy.RecordExistsAction
import com.aerospike.client.policy.WritePolicy
import com.aerospike.connect.aerospike.config.AerospikeClientConfig
import com.aerospike.connect.inject.AerospikeGuiceModule
import com.aerospike.connect.tls.inject.TlsGuiceModule
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.google.inject.Guice
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

/**
 * AsyncAerospikeClient, built by AerospikeGuiceModule from a client configuration, writing through the
 * Aerospike stand-in.
 */
class AsyncAerospikeClientTest {
    /**
     * The YAML gives one seed host on port 3000; KotlinModule lets Jackson build the Kotlin config
     * class through its constructor.
     */
    private val config = ObjectMapper(YAMLFactory()).registerModule(KotlinModule.Builder().build())
        .readValue("seeds:\n  - localhost:\n      port: 3000\n", AerospikeClientConfig::class.java)
    private val injector = Guice.createInjector(AerospikeGuiceModule(config), TlsGuiceModule())

    @Test
    fun `put, operate, delete and a shipped payload change what a later get returns`() = runBlocking {
        val asyncClient = injector.getInstance(AsyncAerospikeClient::class.java)
        val client = injector.getInstance(AerospikeClient::class.java)
        val key = Key("test", "accounts", Value.get("acct-1"))

        asyncClient.put(null, key, Bin("owner", "Ann"), Bin("balance", 10))
        // Integer bins read back as Long, so the written 10 is compared as 10L.
        assertEquals(mapOf<String, Any?>("owner" to "Ann", "balance" to 10L), client.get(null, key).bins)

        // Both operations go in one operate call: add turns balance 10 into 10 + 5 = 15, and put
        // replaces owner.
        asyncClient.operate(null, key, listOf(Operation.add(Bin("balance", 5)), Operation.put(Bin("owner", "Bo"))))
        assertEquals(mapOf<String, Any?>("owner" to "Bo", "balance" to 15L), client.get(null, key).bins)
        // Generation 2 means one increment from the first put and one from the whole operate call,
        // not one per operation.
        assertEquals(2, client.get(null, key).generation)

        val createOnly = WritePolicy().apply { recordExistsAction = RecordExistsAction.CREATE_ONLY }
        // With CREATE_ONLY, a put on an existing key fails instead of overwriting it, and the
        // exception carries the result code.
        val exists = assertFailsWith<AerospikeException> { asyncClient.put(createOnly, key, Bin("owner", "Cy")) }
        assertEquals(ResultCode.KEY_EXISTS_ERROR, exists.resultCode)

        asyncClient.delete(null, key)
        // After delete, get returns null rather than an empty record.
        assertNull(client.get(null, key))

        // A record shipped by XDR is written as it was sent.
        asyncClient.putPayload(null, key, WireMessage.encode(key, listOf(Bin("owner", "Di")), false, 1, 0, 0))
        // The record was deleted just before, so only the payload's single bin exists and balance
        // does not come back.
        assertEquals(mapOf<String, Any?>("owner" to "Di"), client.get(null, key).bins)
        asyncClient.close()
    }
}
