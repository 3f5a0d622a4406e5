package com.aerospike.connect.jms.inbound

import com.aerospike.client.Bin
import com.aerospike.client.Key
import com.aerospike.client.Value
import com.aerospike.connect.inbound.AerospikeReader
import com.aerospike.connect.inbound.InboundMessageTransformer
import com.aerospike.connect.inbound.aerospike.exception.AerospikeInboundException
import com.aerospike.connect.inbound.operation.AerospikePutOperation
import com.aerospike.connect.inbound.operation.AerospikeRecordOperation
import com.aerospike.connect.jms.inbound.config.JmsInboundConfig
import com.aerospike.connect.jms.inbound.inject.JmsInboundGuiceModule
import com.aerospike.connect.metrics.Ticker
import com.aerospike.connect.metrics.manage.server.ManageServer
import com.aerospike.connect.serde.SerdeGuiceModule
import com.aerospike.connect.testing.freePort
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.inject.Guice
import com.google.inject.Injector
import com.google.inject.name.Names
import java.io.File
import java.io.Serializable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import javax.jms.Message
import javax.jms.Session
import javax.jms.TextMessage
import org.apache.activemq.artemis.api.core.QueueConfiguration
import org.apache.activemq.artemis.api.core.RoutingType
import org.apache.activemq.artemis.api.core.SimpleString
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ
import org.apache.activemq.artemis.core.settings.impl.AddressSettings
import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory
import org.msgpack.core.MessagePack
import picocli.CommandLine
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The JMS inbound connector against an embedded Artemis broker reached in-VM. Its start asks the Aerospike
 * stand-in for the feature and is refused; the job is run behind that check as the start builds it (the
 * configuration read by the same YAML mapper, the connector's injector, its supervisor and consumers),
 * writing to the Aerospike stand-in. A message rolled back twice goes to the broker's dead letter queue.
 */
class JmsInboundConnectorTest {
    /**
     * Assigned in startBroker before every test.
     */
    private lateinit var broker: EmbeddedActiveMQ
    /**
     * Holds the config file of the command-line test and serves as the working directory bound in
     * runJob.
     */
    private val dir = Files.createTempDirectory("jms-inbound").toFile()

    /**
     * Builds one bin mapping per name, each taking the value field of the same name. The ten-space
     * indent places the entries under bins.map in the queue block.
     */
    private fun fields(vararg names: String) =
        names.joinToString("\n") { "          $it: { source: value-field, field-name: $it }" }

    /**
     * Builds the YAML block of one queue. A transaction size of 1 makes each message commit or
     * roll back on its own. Records go to namespace test, in a set named after the queue and keyed
     * by field "id". ttl is an optional extra mapping line, and the bins text is appended directly
     * after "map:".
     */
    private fun queue(name: String, parsing: String, operation: String = "{ type: write }", bins: String = fields("a", "b"), ttl: String = "") =
        """
        |  $name:
        |    jms-transaction-size: 1
        |    parsing: $parsing
        |    aerospike-operation: $operation
        |    mapping:
        |      namespace: { mode: static, value: test }
        |      set: { mode: static, value: $name }
        |      key-field: { source: value-field, field-name: id }
        |      $ttl
        |      bins:
        |        type: multi-bins
        |        map:
        |""".trimMargin() + bins

    /**
     * "users" writes create-only, with a TTL read from the field "ttl". "maps" also stores all
     * value fields. In "fixed", id is bytes 0 to 3, a is a little-endian int at bytes 4 to 7, and
     * b is bytes 10 to 11, so bytes 8 and 9 are ignored. "custom" has no mapping because its
     * transformer builds the record. The topic deletes the "users" record whose 8-byte id it
     * receives.
     */
    private val config = """
        |aerospike:
        |  seeds:
        |    - 127.0.0.1:
        |        port: 3000
        |jms:
        |  factory: ${ActiveMQConnectionFactory::class.java.name}
        |  max-sessions-per-connection: 7
        |  config:
        |    brokerURL: vm://0
        |service:
        |  manage: { address: 127.0.0.1, port: ${freePort()} }
        |logging:
        |  levels:
        |    message-parser: error
        |queues:
        |""".trimMargin() + listOf(
        queue("users", "{ format: json }", "{ type: write, record-exists-action: create-only }", fields("name", "age"),
            "ttl: { mode: dynamic, source: value-field, field-name: ttl }"),
        queue("packed", "{ format: msgpack }"),
        queue("maps", "{ format: map }", bins = fields("a", "b") + "\n        all-value-fields: true"),
        queue("objects", "{ format: java-serialized }"),
        queue(
            "fixed",
            "{ format: fixed-position-binary, number-byte-order: little-endian, fields: " +
                "{ id: { offset: 0, length: 4, type: string }, a: { offset: 4, length: 4, type: int }, " +
                "b: { offset: 10, length: 2, type: bytes } } }",
        ),
    ).joinToString("\n") + """
        |
        |  custom:
        |    parsing: { format: json }
        |    message-transformer: { class: ${TextTransformer::class.java.name} }
        |topics:
        |  users-deleted:
        |    parsing: { format: fixed-position-binary, fields: { id: { offset: 0, length: 8, type: string } } }
        |    aerospike-operation: { type: delete }
        |    mapping:
        |      namespace: { mode: static, value: test }
        |      set: { mode: static, value: users }
        |      key-field: { source: value-field, field-name: id }
        |""".trimMargin()

    @BeforeTest
    fun startBroker() {
        // The "#" setting applies to every address. A second failed delivery sends the message to
        // DLQ, and that anycast queue is created up front so messagesOn can count it.
        broker = EmbeddedActiveMQ().setConfiguration(
            ConfigurationImpl().setPersistenceEnabled(false).setSecurityEnabled(false)
                .addAcceptorConfiguration("in-vm", "vm://0")
                .addAddressSetting("#", AddressSettings().setMaxDeliveryAttempts(2).setDeadLetterAddress(SimpleString.of("DLQ")))
                .addQueueConfiguration(QueueConfiguration.of("DLQ").setRoutingType(RoutingType.ANYCAST)),
        ).start()
    }

    @AfterTest
    fun stopBroker() {
        broker.stop()
    }

    /**
     * The job as the start runs it after the feature check (config, injector, ticker, manage server, supervisor),
     * given to [job], then stopped.
     */
    private fun runJob(job: (Injector) -> Unit) {
        // The YAML mapper comes from SerdeGuiceModule and needs the working-directory string
        // bound, here to dir.
        val yamlMapper = Guice.createInjector(SerdeGuiceModule(), {
            it.bind(String::class.java)
                .annotatedWith(Names.named("com.aerospike.connect.outbound.io.FilePathResolver.workingDirectory"))
                .toInstance(dir.path)
        }).getInstance(
            com.google.inject.Key.get(ObjectMapper::class.java, Names.named("com.aerospike.connect.serde.SerdeGuiceModule.yamlConfigMapper")),
        )
        // validate runs before the injector is built, so an invalid config fails here as it would
        // at start.
        val injector = Guice.createInjector(
            JmsInboundGuiceModule(yamlMapper.readValue(config, JmsInboundConfig::class.java).also { it.validate() }),
        )
        // Only created, in the same order as the start does it.
        injector.getInstance(Ticker::class.java)
        val manageServer = injector.getInstance(ManageServer::class.java).apply { start() }
        val supervisor = injector.getInstance(JmsInboundSupervisor::class.java).apply { start() }
        // The finally stops the supervisor and the manage server even when an assertion in the job
        // fails.
        try {
            job(injector)
        } finally {
            supervisor.stop()
            manageServer.stop()
        }
    }

    /**
     * Opens and closes its own connection for each message. The session is not transacted, so the
     * message is sent when send returns.
     */
    private fun send(destination: String, topic: Boolean = false, message: (Session) -> Message) =
        ActiveMQConnectionFactory("vm://0").createConnection().use { connection ->
            val session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)
            session.createProducer(if (topic) session.createTopic(destination) else session.createQueue(destination))
                .send(message(session))
        }

    /**
     * Checks every 50 ms and fails with "timed out" once 10 s have passed.
     */
    private fun eventually(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue(System.currentTimeMillis() < end, "timed out")
            Thread.sleep(50)
        }
    }

    /**
     * Reads the count straight from the broker's queue, without consuming anything.
     */
    private fun messagesOn(queue: String) = broker.activeMQServer.locateQueue(queue).messageCount

    @Test
    fun `the start asks Aerospike for the feature and is refused`() {
        val file = File(dir, "config.yml").apply { writeText(config) }
        var error: Throwable? = null
        // The handler records the exception and makes the exit code 1.
        val exitCode = CommandLine(JmsInboundConnector())
            .setExecutionExceptionHandler { e, _, _ -> error = e; 1 }
            .execute("-f", file.path)
        assertEquals(1, exitCode)
        // The feature check fails with an AerospikeInboundException carrying the message below.
        assertTrue(error is AerospikeInboundException, "$error")
        assertEquals("mesg-jms-connector feature not enabled on Aerospike Server.", error!!.message)
    }

    @Test
    fun `queue and topic messages become Aerospike writes and deletes, invalid ones are committed, failed ones rolled back`() {
        runJob { injector ->
            val reader = injector.getInstance(AerospikeReader::class.java)
            fun user(id: String) = reader.get(null, Key("test", "users", Value.get(id)))

            // Ann and Bo are valid writes. The third message is not JSON and fails to parse.
            send("users") { it.createTextMessage("""{"id": "user0001", "name": "Ann", "age": 42, "ttl": 3600}""") }
            send("users") { it.createTextMessage("""{"id": "user0002", "name": "Bo", "age": 7, "ttl": 3600}""") }
            send("users") { it.createTextMessage("not json") }
            // Waits for the user0002 record to appear before reading the bins of user0001.
            eventually { user("user0002") != null }
            // The JSON number 42 comes back as a Long.
            assertEquals(mapOf<String, Any?>("name" to "Ann", "age" to 42L), user("user0001")!!.bins)
            // The ttl field of 3600 gives the record an expiration.
            assertTrue(user("user0001")!!.expiration > 0)

            // A write refused by Aerospike (create-only, the key exists) rolls the transaction back: delivered
            // twice, then the broker moves it to the dead letter queue; the record keeps its bins.
            send("users") { it.createTextMessage("""{"id": "user0001", "name": "Cy", "age": 1, "ttl": 60}""") }
            // Eight bytes fill the 8-byte id field exactly, so this deletes user0002.
            send("users-deleted", topic = true) { it.createBytesMessage().apply { writeBytes("user0002".toByteArray()) } }
            // Waits for both the delete and the rolled-back write reaching DLQ.
            eventually { user("user0002") == null && messagesOn("DLQ") == 1L }
            val dead = ActiveMQConnectionFactory("vm://0").createConnection().use { connection ->
                connection.start()
                val session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)
                session.createConsumer(session.createQueue("DLQ")).receive(5000) as TextMessage
            }
            assertTrue(dead.text.contains("Cy"), dead.text)
            // The refused write leaves the existing bins unchanged.
            assertEquals("Ann", user("user0001")!!.bins["name"])
            // The message that is no JSON was committed (dropped), not redelivered.
            assertEquals(0L, messagesOn("users"))
        }
    }

    class Pojo(@JvmField val id: String, @JvmField val a: Int, @JvmField val b: ByteArray) : Serializable

    /** A custom transformer of the JMS message itself: its text to a bin, keyed by its property "id". */
    class TextTransformer : InboundMessageTransformer<Message> {
        /**
         * Keys the record by the string property "id" and stores the message text in bin "text".
         * The cast throws for a message that is not a TextMessage.
         */
        override fun transform(message: Message): AerospikeRecordOperation = AerospikePutOperation(
            Key("test", "custom", Value.get(message.getStringProperty("id"))), null,
            listOf(Bin("text", Value.get((message as TextMessage).text))),
        )
    }

    @Test
    fun `msgpack, map, java-serialized and fixed-position-binary messages are parsed into fields, a custom transformer gets the message`() {
        runJob { injector ->
            val reader = injector.getInstance(AerospikeReader::class.java)
            // A map of three entries: id "p1", a 5, and b as the binary bytes [1, 2].
            val packer = MessagePack.newDefaultBufferPacker().apply {
                packMapHeader(3).packString("id").packString("p1").packString("a").packInt(5)
                    .packString("b").packBinaryHeader(2).writePayload(byteArrayOf(1, 2))
            }
            send("packed") { it.createBytesMessage().apply { writeBytes(packer.toByteArray()) } }
            // A map message with the same three entries.
            send("maps") { it.createMapMessage().apply { setString("id", "m1"); setInt("a", 5); setBytes("b", byteArrayOf(1, 2)) } }
            send("objects") { it.createObjectMessage(Pojo("o1", 5, byteArrayOf(1, 2))) }
            // 12 bytes: "f001" at 0 to 3, the int 5 little-endian at 4 to 7, the ignored 9, 9 at 8
            // and 9, and [1, 2] at 10 and 11 as b.
            val fixed = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).put("f001".toByteArray()).putInt(5)
                .put(byteArrayOf(9, 9, 1, 2)).array()
            send("fixed") { it.createBytesMessage().apply { writeBytes(fixed) } }
            // Fewer bytes than the fields take: a parsing error, committed.
            send("fixed") { it.createBytesMessage().apply { writeBytes(fixed.copyOf(6)) } }
            // The text is not JSON, yet it is stored, which shows the transformer is given the
            // message itself.
            send("custom") { it.createTextMessage("not parsed").apply { setStringProperty("id", "c1") } }

            // Every format must give the same bins: a as 5L, since integers come back as Long, and
            // b as [1, 2].
            for ((set, id) in listOf("packed" to "p1", "maps" to "m1", "objects" to "o1", "fixed" to "f001")) {
                eventually { reader.get(null, Key("test", set, Value.get(id))) != null }
                val bins = reader.get(null, Key("test", set, Value.get(id)))!!.bins
                assertEquals(5L, bins["a"], set)
                assertContentEquals(byteArrayOf(1, 2), bins["b"] as ByteArray, set)
            }
            // All value fields of a map message are its map entries.
            assertEquals("m1", reader.get(null, Key("test", "maps", Value.get("m1")))!!.bins["id"])
            eventually { reader.get(null, Key("test", "custom", Value.get("c1"))) != null }
            assertEquals("not parsed", reader.get(null, Key("test", "custom", Value.get("c1")))!!.bins["text"])
            // An empty "fixed" queue means both messages were consumed and none is left for
            // redelivery. Generation 1 shows the record was written once, so the truncated message
            // wrote nothing.
            eventually { messagesOn("fixed") == 0L }
            assertEquals(1, reader.get(null, Key("test", "fixed", Value.get("f001")))!!.generation)
        }
    }
}
