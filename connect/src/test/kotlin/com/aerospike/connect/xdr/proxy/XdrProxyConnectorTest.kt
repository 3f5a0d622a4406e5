/*
 * Tests the XDR proxy end to end, and separately the write policy it builds from a record. The
 * first test writes a YAML config with a free port and starts XdrProxyConnector with it. It then
 * sends XDR wire messages through XdrSender, stops the connector, and reads the in-process
 * RecordStore to see what was written. The two nested transformers are reached only through their
 * class names in that config. The second test builds an XdrProxyDispatcher directly and checks the
 * policy fields getWritePolicy derives from record metadata.
 */
package com.aerospike.connect.xdr.proxy

import com.aerospike.client.Bin
import com.aerospike.client.Key
import com.aerospike.client.Value
import com.aerospike.client.command.WireMessage
import com.aerospike.client.policy.GenerationPolicy
import com.aerospike.client.policy.RecordExistsAction
import com.aerospike.client.server.RecordStore
import com.aerospike.connect.aerospike.config.AerospikeClientConfig
import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.inbound.InboundMessageTransformer
import com.aerospike.connect.inbound.aerospike.AerospikeService
import com.aerospike.connect.inbound.model.InboundMessage
import com.aerospike.connect.inbound.operation.AerospikePutOperation
import com.aerospike.connect.inbound.operation.AerospikeRecordOperation
import com.aerospike.connect.inbound.operation.AerospikeSkipRecordOperation
import com.aerospike.connect.outbound.AerospikeOperation
import com.aerospike.connect.outbound.ChangeNotificationRecord
import com.aerospike.connect.testing.freePort
import com.aerospike.connect.xdr.proxy.dispatcher.XdrProxyDispatcher
import com.aerospike.connect.xdr.proxy.formatter.PayloadChangeNotificationRecord
import com.aerospike.server.xdr.XdrSender
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * The XDR proxy started as its main starts it: records shipped over XDR are written to the target cluster
 * (the Aerospike stand-in), through a namespace's message transformer where one is configured.
 */
class XdrProxyConnectorTest {

    /** Writes the record with its bins upper-cased, under the write policy the proxy made from the record. */
    class UpperCaseTransformer : InboundMessageTransformer<InboundMessage<Key, ChangeNotificationRecord>> {
        /**
         * The extra policy bin is matched by a regex in the first test, so its text format (exists
         * action, gen, payload size, ignore list) must stay as written here.
         */
        override fun transform(input: InboundMessage<Key, ChangeNotificationRecord>): AerospikeRecordOperation {
            // Casts to the proxy's payload record to reach xdrPayload and ignoreErrorCodes; the
            // test relies on the proxy handing over that type, and any other type fails here with
            // a ClassCastException.
            val record = input.message as PayloadChangeNotificationRecord
            // Example: bin name with value "Di" is written as "DI", which the first test reads
            // back.
            val bins = record.bins.map { Bin(it.key, it.value.toString().uppercase()) } +
                Bin("policy", "${input.writePolicy.recordExistsAction} gen=${input.writePolicy.generation} " +
                    "payload=${record.xdrPayload.size} ignore=${record.ignoreErrorCodes}")
            return AerospikePutOperation(input.key, input.writePolicy, bins)
        }
    }

    /**
     * Returns a skip operation for every record, so nothing sent to namespace skipped is ever
     * stored.
     */
    class SkipTransformer : InboundMessageTransformer<InboundMessage<Key, ChangeNotificationRecord>> {
        override fun transform(input: InboundMessage<Key, ChangeNotificationRecord>): AerospikeRecordOperation =
            AerospikeSkipRecordOperation()
    }

    /** The record's XDR wire message, with [info2] flags (record-exists action, generation policy) added. */
    private fun message(namespace: String, key: String, bins: Map<String, Any>, delete: Boolean = false, info2: Int = 0) =
        WireMessage.encode(
            Key(namespace, "users", Value.get(key)), bins.map { Bin(it.key, Value.get(it.value)) }, delete, 1, 0,
            System.currentTimeMillis(),
        ).also {
            // Position of the info2 byte in the encoded message: the protocol header size plus
            // info2's offset in the message header.
            val at = WireMessage.PROTO_HEADER_SIZE + WireMessage.MSG_INFO2
            // ORs the flags in rather than overwriting the byte, so any flags encode already set
            // there are kept.
            it[at] = (it[at].toInt() or info2).toByte()
        }

    /**
     * Reads straight from the in-process store; the assertions treat a null result as a record
     * that was never written or was deleted.
     */
    private fun stored(namespace: String, key: String) = RecordStore.read(Key(namespace, "users", Value.get(key)), null)

    @Test
    fun `records are written to the target cluster, skipped by a transformer, and listed errors acked`() {
        // The free port is written into the config, and the sender connects to the same port.
        val port = freePort()
        // Namespace proxied has no transformer, so its records are written as sent;
        // ignore-error-codes [5] is what turns the create-only failure below into an
        // acknowledgement.
        val config = File(Files.createTempDirectory("xdr-proxy").toFile(), "config.yml")
        config.writeText(
            """
            service: { address: 127.0.0.1, port: $port }
            aerospike: { seeds: [ { 127.0.0.1: { port: 3000 } } ] }
            ignore-error-codes: [5]
            namespaces:
              transformed: { message-transformer: { class: ${UpperCaseTransformer::class.java.name} } }
              skipped: { message-transformer: { class: ${SkipTransformer::class.java.name} } }
            """.trimIndent()
        )
        val connector = XdrProxyConnector()
        // Starts the connector the way its main does, with the config path given after -f.
        connector.start(arrayOf("-f", config.path, "-ie"))
        try {
            XdrSender("127.0.0.1", port).use { sender ->
                assertEquals(0, sender.sendTcp(message("proxied", "u1", mapOf("name" to "Ann", "age" to 42L))))
                assertEquals(0, sender.sendTcp(message("proxied", "u2", mapOf("name" to "Bo"))))
                // Deletes u1 after it was written, so u1 must read back as null at the end.
                assertEquals(0, sender.sendTcp(message("proxied", "u1", emptyMap(), delete = true)))
                assertEquals(0, sender.sendTcp(message("skipped", "u3", mapOf("name" to "Cy"))))
                assertEquals(0, sender.sendTcp(message("transformed", "u4", mapOf("name" to "Di"))))
                // u2 exists: create-only fails with 5 (listed: acked), expect-gen-gt with 3 (not listed: temporary error)
                val again = mapOf("name" to "Ed")
                // Ed is never stored by either of these two sends: u2 still holds "Bo" when it is
                // read after the connector stops.
                assertEquals(0, sender.sendTcp(message("proxied", "u2", again, info2 = WireMessage.INFO2_CREATE_ONLY)))
                assertEquals(11, sender.sendTcp(message("proxied", "u2", again, info2 = WireMessage.INFO2_GENERATION_GT)))
            }
        } finally {
            // Stopping in finally keeps a failed send from leaving the connector and its port
            // running.
            connector.stop()
        }
        assertNull(stored("proxied", "u1"), "deleted")
        assertEquals(mapOf<String, Any>("name" to "Bo"), stored("proxied", "u2").bins)
        assertNull(stored("skipped", "u3"), "skipped")
        val transformed = stored("transformed", "u4")
        assertEquals("DI", transformed.bins["name"])
        // The record is written under UPDATE with generation 1 and ignore list [5]; only the
        // payload size may vary.
        assertTrue((transformed.bins["policy"] as String).matches(Regex("UPDATE gen=1 payload=\\d+ ignore=\\[5]")),
            "${transformed.bins}")
    }

    @Test
    fun `the write policy carries the record's generation, TTL, exists action and durable delete`() {
        // The service fails if it is called, which shows getWritePolicy needs no cluster; the 700
        // and 900 timeouts come from this client config.
        val dispatcher = XdrProxyDispatcher(
            AerospikeService { error("not called") }, AerospikeClientConfig(socketTimeout = 700, totalTimeout = 900),
        )
        // Only the operation varies between calls; the 7 and 100 come back as the policy's
        // generation and expiration.
        fun metadata(operation: AerospikeOperation) = XdrRecordMetadata(
            0, com.aerospike.connect.data.Key.from(Key("test", "users", Value.get("k"))), operation, 1, 7, 100, null,
            RecordExistsAction.REPLACE_ONLY, GenerationPolicy.EXPECT_GEN_GT,
        )
        val write = dispatcher.getWritePolicy(metadata(AerospikeOperation.WRITE))
        assertEquals(listOf(7, 100, 700, 900), listOf(write.generation, write.expiration, write.socketTimeout, write.totalTimeout))
        assertEquals(RecordExistsAction.REPLACE_ONLY, write.recordExistsAction)
        assertEquals(GenerationPolicy.EXPECT_GEN_GT, write.generationPolicy)
        // Every policy here is marked XDR and sends the key; durable delete is set only for the
        // DURABLE_DELETE operation, as the next two checks show.
        assertTrue(write.xdr && write.sendKey && !write.durableDelete)
        assertTrue(dispatcher.getWritePolicy(metadata(AerospikeOperation.DURABLE_DELETE)).durableDelete)
        assertFalse(dispatcher.getWritePolicy(metadata(AerospikeOperation.DELETE)).durableDelete)
    }
}
