package com.aerospike.connect.jms

import com.aerospike.client.Bin
import com.aerospike.client.Key
import com.aerospike.client.Value
import com.aerospike.client.command.WireMessage
import com.aerospike.connect.jms.config.JmsProviderConfig
import com.aerospike.connect.jms.connection.JmsConnectionPool
import com.aerospike.connect.jms.connection.JmsSessionPool
import com.aerospike.connect.jms.connection.SessionContainer
import com.aerospike.connect.jms.inject.JmsPoolModule
import com.aerospike.connect.metrics.inject.MetricsGuiceModule
import com.aerospike.connect.testing.freePort
import com.aerospike.server.xdr.XdrSender
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.inject.Guice
import java.io.File
import java.nio.file.Files
import java.util.NoSuchElementException
import javax.jms.BytesMessage
import javax.jms.Session
import javax.jms.TextMessage
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ
import org.apache.activemq.artemis.core.settings.impl.AddressSettings
import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory
import org.msgpack.core.MessagePack
import picocli.CommandLine
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/**
 * The JMS outbound connector started as its main starts it, against an embedded Artemis broker reached in-VM:
 * records shipped over XDR arrive on the routed queue as JSON text messages and on a topic as MessagePack bytes
 * messages, with the JMS 2.0 dispatcher and the JMS 1.1 one.
 */
class JmsOutboundConnectorTest {
    /**
     * The fully qualified class name goes into both the YAML config and the JmsProviderConfig of
     * the pool test, so both build their connections from the same factory.
     */
    private val factoryClass = ActiveMQConnectionFactory::class.java.name
    /**
     * Assigned in startBroker before every test and stopped in stopBroker after it.
     */
    private lateinit var broker: EmbeddedActiveMQ

    @BeforeTest
    fun startBroker() {
        broker = EmbeddedActiveMQ().setConfiguration(
            ConfigurationImpl().setPersistenceEnabled(false).setSecurityEnabled(false)
                .addAcceptorConfiguration("in-vm", "vm://0")
                // Addresses "missing.*" (prefixed "jms.queue." by the client) are not created on send: a send there fails.
                .addAddressSetting("jms.queue.missing.#", AddressSettings().setAutoCreateAddresses(false).setAutoCreateQueues(false))
                .addAddressSetting("missing.#", AddressSettings().setAutoCreateAddresses(false).setAutoCreateQueues(false)),
        ).start()
    }

    @AfterTest
    fun stopBroker() {
        // Persistence is off, so stopping the broker drops every message and the next test starts
        // with empty queues.
        broker.stop()
    }

    /**
     * Selects the dispatcher with spec 2 or 1. Text passed in namespaces lands just before the
     * audit entry, so it must start with a two-space indent and end with a newline, as the
     * refused-send test does. Every call picks a new free port, so each config has its own XDR
     * listener.
     */
    private fun config(spec: Int, factory: String = factoryClass, namespaces: String = "") = File(
        Files.createTempDirectory("jms").toFile(), "config.yml",
    ).apply {
        writeText(
            """
            |service:
            |  address: 127.0.0.1
            |  port: ${freePort()}
            |jms:
            |  factory: $factory
            |  spec: $spec
            |  max-attempts: 2
            |  config:
            |    brokerURL: vm://0
            |format:
            |  mode: json
            |routing:
            |  mode: set
            |  type: queue
            |namespaces:
            |$namespaces  audit:
            |    format:
            |      mode: message-pack
            |    routing:
            |      mode: static
            |      type: topic
            |      destination: audit-changes
            |""".trimMargin(),
        )
    }

    /**
     * Returns the first "port: N" in the file, which is service.port because the service section
     * is written first. The !! fails the test if the file has none.
     */
    private fun File.xdrPort() = Regex("port: (\\d+)").find(readText())!!.groupValues[1].toInt()

    /**
     * Encodes one record as an XDR wire message. Values pass through Value.get, so 42L stays an
     * integer. delete = true makes it a delete with no bins. The remaining arguments are the same
     * for every message except the current clock.
     */
    private fun message(namespace: String, set: String, key: String, bins: Map<String, Any?>, delete: Boolean = false) =
        WireMessage.encode(
            Key(namespace, set, Value.get(key)), bins.map { Bin(it.key, Value.get(it.value)) }, delete, 1, 0,
            System.currentTimeMillis(),
        )

    @Test
    fun `records arrive on the routed queue as JSON and on the topic as MessagePack with JMS 2 and JMS 1-1`() {
        val mapper = ObjectMapper()
        // Runs the same scenario with the JMS 2.0 dispatcher and then the JMS 1.1 one on the same
        // broker. Each pass reads exactly the three queue and two topic messages it produced, so
        // the second pass starts from an empty queue.
        for (spec in listOf(2, 1)) {
            val file = config(spec)
            val connector = JmsOutboundConnector()
            // The connector gets the same arguments a command line would pass to it.
            connector.start(arrayOf("-f", file.path, "-ie"))
            ActiveMQConnectionFactory("vm://0").createConnection().use { connection ->
                val session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)
                // The topic consumer is created before anything is sent because a non-durable
                // topic subscriber only gets messages published while it exists.
                val topicConsumer = session.createConsumer(session.createTopic("audit-changes"))
                connection.start()
                XdrSender("127.0.0.1", file.xdrPort()).use { sender ->
                    assertEquals(0, sender.sendTcp(message("test", "users", "u1", mapOf("name" to "Ann", "age" to 42L))))
                    assertEquals(0, sender.sendTcp(message("test", "users", "u2", mapOf("name" to "Bo"))))
                    assertEquals(0, sender.sendTcp(message("test", "users", "u1", emptyMap(), delete = true)))
                    assertEquals(0, sender.sendTcp(message("audit", "logins", "l7", mapOf("who" to "Ann"))))
                    assertEquals(0, sender.sendTcp(message("audit", "logins", "l7", emptyMap(), delete = true)))
                }
                // A queue keeps its messages, so this consumer can be created after the sends.
                // "users" is the set name, as routing mode "set" uses.
                val queueConsumer = session.createConsumer(session.createQueue("users"))
                // receive returns null after 5 s. The cast then throws, so a missing message fails
                // the test. The expected order is write u1, write u2, delete u1.
                val json = List(3) { mapper.readTree((queueConsumer.receive(5000) as TextMessage).text) }
                assertEquals(listOf("write", "write", "delete"), json.map { it["msg"].asText() }, "spec $spec")
                // Element 3 of the JSON "key" array carries the user key.
                assertEquals(listOf("u1", "u2", "u1"), json.map { it["key"][3].asText() })
                assertEquals("Ann", json[0]["bins"][0]["value"].asText())

                val packed = List(2) {
                    val bytes = topicConsumer.receive(5000) as BytesMessage
                    // Copies the whole body into an array of bodyLength bytes before unpacking it.
                    val unpacker = MessagePack.newDefaultUnpacker(ByteArray(bytes.bodyLength.toInt()).also { bytes.readBytes(it) })
                    unpacker.unpackValue().asArrayValue()
                }
                // Both audit messages carry key l7. Only the first one, the write, has the bin
                // value "Ann".
                assertTrue(packed.all { it.toString().contains("\"l7\"") }, "$packed")
                assertTrue(packed[0].toString().contains("\"Ann\"") && !packed[1].toString().contains("\"Ann\""), "$packed")
            }
            // Stopped inside the loop so the next spec starts its own connector.
            connector.stop()
        }
    }

    @Test
    fun `a connection factory class that is no connection factory is refused at start`() {
        // ActiveMQQueue is a JMS class but not a connection factory.
        val file = config(2, factory = "org.apache.activemq.artemis.jms.client.ActiveMQQueue")
        var error: Exception? = null
        // picocli passes any exception from the command to this handler, which records it and
        // returns 1 as the exit code.
        val exitCode = CommandLine(JmsOutboundConnector())
            .setExecutionExceptionHandler { e, _, _ -> error = e; 1 }
            .execute("-f", file.path)
        assertEquals(1, exitCode)
        assertTrue(
            generateSequence<Throwable>(error) { it.cause }.any {
                it.message == "cannot create connection factory for org.apache.activemq.artemis.jms.client.ActiveMQQueue"
            },
            "$error",
        )
    }

    @Test
    fun `a send the broker refuses is acked as an error and later sends go through`() {
        for (spec in listOf(2, 1)) {
            // The records of set "lost" go to a queue the broker refuses.
            val file = config(spec, namespaces = "  test:\n    sets:\n      lost:\n        routing: {mode: static, type: queue, destination: missing.q}\n")
            val connector = JmsOutboundConnector()
            connector.start(arrayOf("-f", file.path, "-ie"))
            XdrSender("127.0.0.1", file.xdrPort()).use { sender ->
                assertTrue(sender.sendTcp(message("test", "lost", "u1", mapOf("name" to "Ann"))) != 0, "spec $spec")
                assertEquals(0, sender.sendTcp(message("test", "users", "u2", mapOf("name" to "Bo"))))
            }
            // Stopping first is harmless because the queue keeps u2's message for the reader
            // below.
            connector.stop()
            ActiveMQConnectionFactory("vm://0").createConnection().use { connection ->
                connection.start()
                val session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)
                // Only u2 is expected on "users". The "lost" record never reaches it.
                val received = session.createConsumer(session.createQueue("users")).receive(5000) as TextMessage
                assertTrue(received.text.contains("\"u2\""))
            }
        }
    }

    @Test
    fun `the session pool holds max-connections times max-sessions-per-connection sessions`() {
        // Two connections with two sessions each gives a pool of 4 sessions.
        val injector = Guice.createInjector(
            MetricsGuiceModule(10, "test"),
            JmsPoolModule(
                JmsProviderConfig(
                    factory = factoryClass, maxConnections = 2, maxSessionsPerConnection = 2,
                    inlineConfiguration = mapOf("brokerURL" to "vm://0"),
                ),
                Session.AUTO_ACKNOWLEDGE,
                false,
            ),
        )
        val sessions = injector.getInstance(JmsSessionPool::class.java)
        val connections = injector.getInstance(JmsConnectionPool::class.java)
        // Borrowing all 4 must spread them over exactly 2 connections, which is 2 sessions per
        // connection.
        val borrowed = List(4) { sessions.borrowObject() as SessionContainer }
        assertEquals(2, borrowed.map { it.sessionConnectionContainer.connection }.distinct().size)
        assertEquals(2, connections.numActive)
        // The test expects a fifth borrow to fail with NoSuchElementException rather than create a
        // fifth session.
        assertFailsWith<NoSuchElementException> { sessions.borrowObject() }

        // A session given up frees its place on its connection; a connection without sessions is closed.
        sessions.invalidateObject(borrowed[0])
        // The freed place is refilled without opening a third connection.
        val again = sessions.borrowObject() as SessionContainer
        assertEquals(2, connections.numActive)
        val connection = again.sessionConnectionContainer.connection
        // Invalidates every remaining session on again's connection, skipping borrowed[0], which
        // was already invalidated. That leaves the connection with no sessions, so it is closed: 1
        // active connection and 1 destroyed.
        borrowed.filter { it !== borrowed[0] && it.sessionConnectionContainer.connection == connection }
            .plus(again).forEach { sessions.invalidateObject(it) }
        assertEquals(1, connections.numActive)
        assertEquals(1, connections.destroyedCount)
    }
}
