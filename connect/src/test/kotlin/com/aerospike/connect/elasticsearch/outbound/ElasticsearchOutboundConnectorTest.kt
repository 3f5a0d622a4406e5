/*
 * Runs the connector and its dispatcher against an ElasticsearchServer that listens on a port it
 * picks itself. The first test starts the whole connector from a YAML file and ships XDR messages
 * to it, then checks per namespace which documents remain, what their fields hold after partial
 * updates, and the authorization header of every request. The second test builds
 * ElasticsearchOutboundDispatcher directly and checks that a failed bulk item fails the dispatch
 * unless its status is in the record's ignoreErrors. Each test stops everything in finally, and
 * the first also puts back the default XDR initializer it saved.
 */
package com.aerospike.connect.elasticsearch.outbound

import co.elastic.clients.elasticsearch.core.BulkRequest
import com.aerospike.client.Bin
import com.aerospike.client.Key
import com.aerospike.client.Value
import com.aerospike.client.command.WireMessage
import com.aerospike.connect.elasticsearch.outbound.config.ElasticsearchClientConfig
import com.aerospike.connect.elasticsearch.outbound.config.ElasticsearchClusterTypeOnPrem
import com.aerospike.connect.elasticsearch.outbound.connection.ElasticsearchClient
import com.aerospike.connect.elasticsearch.outbound.dispatcher.ElasticsearchOutboundDispatcher
import com.aerospike.connect.outbound.config.DefaultXdrExchangeProcessingConfigInitializer
import com.aerospike.connect.outbound.elasticsearch.ElasticsearchOutboundRoute
import com.aerospike.connect.outbound.elasticsearch.format.ElasticsearchOutboundRecord
import com.aerospike.connect.testing.freePort
import com.aerospike.connect.testing.workingDirectoryModule
import com.aerospike.connect.tls.inject.TlsGuiceModule
import com.aerospike.connect.tls.reload.SSLContextFactory
import com.aerospike.server.xdr.XdrSender
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.inject.Guice
import elasticsearch.server.ElasticsearchServer
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.apache.http.HttpHost
import org.elasticsearch.client.Node

/**
 * The Elasticsearch outbound connector started as its main starts it: records shipped over XDR become documents
 * of the index routed to, with the configured document id and operation, sent with basic authentication.
 */
class ElasticsearchOutboundConnectorTest {
    private val mapper = ObjectMapper()

    @Test
    fun `records become documents through update, index and create, deletes remove them unless ignored`() {
        // Port 0 lets the server choose a port, which the config and client read back through
        // port().
        val server = ElasticsearchServer(0, "elastic:secret").apply { start() }
        val xdrPort = freePort()
        val dir = Files.createTempDirectory("es").toFile()
        // The config names the password file by the relative path `password`, so the file is
        // written beside config.yml.
        File(dir, "password").writeText("secret\n")
        // Namespace test uses the top-level mapping, update with doc-as-upsert, so a later write
        // merges its fields into the existing document. Namespace kept ignores Aerospike deletes.
        // Namespace created maps writes to create and lists 409 in ignore-error-codes. Routing by
        // set sends all three namespaces to the index users, and the user key becomes the document
        // id.
        File(dir, "config.yml").writeText("""
            service:
              address: 127.0.0.1
              port: $xdrPort
            routing:
              mode: set
            doc-id:
              source: user-key
            batching:
              batch-interval: 50
            bulk-request-config:
              aerospike-write-operation-mapping:
                operation-type: update
                doc-as-upsert: true
            namespaces:
              kept:
                bulk-request-config:
                  ignore-aerospike-delete: true
              created:
                ignore-error-codes: [409]
                bulk-request-config:
                  aerospike-write-operation-mapping:
                    operation-type: create
            es-client:
              cluster-config:
                nodes:
                  - host: {hostname: 127.0.0.1, port: ${server.port()}, scheme: http}
              auth-config:
                type: basic
                username: elastic
                password-file: password
        """.trimIndent())
        // The default initializer is process-wide state, so it is saved before start and restored
        // in finally for other tests.
        val previous = DefaultXdrExchangeProcessingConfigInitializer.defaultInitializer
        val connector = ElasticsearchOutboundConnector()
        try {
            connector.start(arrayOf("-f", File(dir, "config.yml").path, "-ie"))
            // Each send waits for the connector's ack over TCP, and 0 is the value every send here
            // expects.
            XdrSender("127.0.0.1", xdrPort).use { sender ->
                fun send(ns: String, key: String, bins: Map<String, Any>, delete: Boolean = false) = sender.sendTcp(
                    WireMessage.encode(Key(ns, "users", Value.get(key)), bins.map { Bin(it.key, Value.get(it.value)) },
                        delete, 1, 0, System.currentTimeMillis()))

                assertEquals(0, send("test", "u1", mapOf("name" to "Ann", "age" to 42L)))
                assertEquals(0, send("test", "u2", mapOf("name" to "Bo")))
                // This second write carries only age. Because the mapping is update with upsert,
                // name from the first write stays and age becomes 43.
                assertEquals(0, send("test", "u1", mapOf("age" to 43L)))
                // In namespace test a delete removes u2's document, which is why u2 is missing
                // from the keys checked below.
                assertEquals(0, send("test", "u2", emptyMap(), delete = true))
                assertEquals(0, send("kept", "u3", mapOf("name" to "Cy")))
                // In kept, ignore-aerospike-delete leaves u3's document in place even though its
                // delete is acked 0.
                assertEquals(0, send("kept", "u3", emptyMap(), delete = true))
                assertEquals(0, send("created", "u4", mapOf("name" to "Di")))
                // The second create of the same id gets 409 from the server. Because created lists
                // 409, the ack is still 0 and the first document's name stays.
                assertEquals(0, send("created", "u4", mapOf("name" to "Ed")), "the 409 of a second create is ignored")
            }
            val docs = server.documents("users").mapValues { mapper.readTree(it.value) }
            assertEquals(setOf("u1", "u3", "u4"), docs.keys)
            // asText turns the numeric age node into the string 43.
            assertEquals(listOf("Ann", "43"), listOf(docs["u1"]!!["name"].asText(), docs["u1"]!!["age"].asText()))
            assertEquals("Cy", docs["u3"]!!["name"].asText())
            assertEquals("Di", docs["u4"]!!["name"].asText())
            assertTrue(server.requests().isNotEmpty())
            // Every request must carry the same Basic authorization value, built from the
            // configured username and the password file.
            assertTrue(server.requests().all { it.header("authorization") == "Basic ZWxhc3RpYzpzZWNyZXQ=" })
        } finally {
            // The connector is stopped and closed before the server stops, and the initializer is
            // restored last.
            connector.stop()
            connector.close()
            server.stop()
            DefaultXdrExchangeProcessingConfigInitializer.setDefaultInitializer(previous)
        }
    }

    @Test
    fun `a failed bulk operation fails the batch unless its status is an ignored error code`() {
        val server = ElasticsearchServer(0, null).apply { start() }
        // The client is built by hand: SSLContextFactory comes from Guice with working directory
        // `.`, and the cluster config has one on-prem node pointing at the test server.
        val client = ElasticsearchClient(
            Guice.createInjector(TlsGuiceModule(), workingDirectoryModule(".")).getInstance(SSLContextFactory::class.java),
            ElasticsearchClientConfig(ElasticsearchClusterTypeOnPrem(listOf(Node(HttpHost("127.0.0.1", server.port(), "http"))))),
        )
        val dispatcher = ElasticsearchOutboundDispatcher(client)
        // Every record holds a bulk request with one create of id d in idx; only ignoreErrors
        // differs between them.
        fun record(ignoreErrors: Set<Any>) = object : ElasticsearchOutboundRecord {
            override val bulkRequest: BulkRequest = BulkRequest.of { b ->
                b.operations { it.create<Any> { c -> c.index("idx").id("d").document(mapOf("a" to 1)) } }
            }
            override val ignoreErrors: Set<Any> = ignoreErrors
        }
        try {
            runBlocking {
                val route = ElasticsearchOutboundRoute("idx")
                // The first create stores d. The second gets 409, which its ignoreErrors lists, so
                // it passes. The third also gets 409 but ignores only 404, so dispatch throws with
                // 409 in the message.
                dispatcher.dispatch(emptyList(), record(emptySet()), route)
                dispatcher.dispatch(emptyList(), record(setOf(409)), route)
                val e = assertFailsWith<Exception> { dispatcher.dispatch(emptyList(), record(setOf(404)), route) }
                assertTrue(e.message!!.contains("409"), e.message)
            }
            // Only the first create wrote the document; the later refused creates changed nothing.
            assertEquals(mapOf("d" to "{\"a\":1}"), server.documents("idx"))
        } finally {
            client.close()
            server.stop()
        }
    }
}
