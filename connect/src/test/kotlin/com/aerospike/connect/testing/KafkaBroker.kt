/*
 * Starts a one-node KRaft Kafka in-process for tests and reads topics back from it. The
 * constructor writes server.properties to a temporary folder, formats the storage with a random
 * cluster id, then starts the server. consume opens a new consumer group on each call and polls
 * until it has enough records or its time runs out. main keeps one broker running for use outside
 * tests.
 */
package com.aerospike.connect.testing

import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.Properties
import kafka.server.KafkaConfig
import kafka.server.KafkaRaftServer
import kafka.tools.StorageTool
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.Uuid
import org.apache.kafka.common.serialization.ByteArrayDeserializer
import org.apache.kafka.common.utils.Time

/**
 * A Kafka broker (KRaft, broker and controller in one node) on loopback, its log in a new temporary folder.
 * [port] 0 takes a free port.
 */
class KafkaBroker(port: Int = 0) : AutoCloseable {
    /**
     * Port 0 is replaced with a free port here, before the listener strings are built from it.
     */
    val port = if (port == 0) freePort() else port
    val bootstrapServers = "127.0.0.1:${this.port}"
    private val server: KafkaRaftServer

    init {
        // The controller gets its own free port; it appears only in listeners and the quorum voter
        // list and is never advertised.
        val controllerPort = freePort()
        val dir = Files.createTempDirectory("kafka").toFile()
        val props = Properties().apply {
            put("process.roles", "broker,controller")
            put("node.id", "1")
            put("listeners", "PLAINTEXT://$bootstrapServers,CONTROLLER://127.0.0.1:$controllerPort")
            put("advertised.listeners", "PLAINTEXT://$bootstrapServers")
            put("controller.listener.names", "CONTROLLER")
            put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT")
            put("controller.quorum.voters", "1@127.0.0.1:$controllerPort")
            put("log.dirs", File(dir, "log").path)
            // Replication factors and a minimum ISR of 1 fit a single broker; the internal topics
            // would otherwise ask for more replicas than exist.
            put("offsets.topic.replication.factor", "1")
            put("transaction.state.log.replication.factor", "1")
            put("transaction.state.log.min.isr", "1")
            // No initial rebalance delay, so a new consumer group gets its partitions immediately.
            put("group.initial.rebalance.delay.ms", "0")
        }
        val file = File(dir, "server.properties")
        file.outputStream().use { props.store(it, null) }
        // Storage must be formatted before startup; check throws IllegalStateException if the
        // format tool returns nonzero.
        check(StorageTool.execute(arrayOf("format", "-t", Uuid.randomUuid().toString(), "-c", file.path), System.out) == 0)
        server = KafkaRaftServer(KafkaConfig(props), Time.SYSTEM)
        server.startup()
    }

    /** Reads [count] records from the beginning of the topic, waiting up to [timeout]. */
    fun consume(topic: String, count: Int, timeout: Duration = Duration.ofSeconds(30)): List<ConsumerRecord<ByteArray, ByteArray>> {
        val props = mapOf<String, Any>(
            "bootstrap.servers" to bootstrapServers,
            "group.id" to "test-${Uuid.randomUuid()}",
            "auto.offset.reset" to "earliest",
        )
        KafkaConsumer(props, ByteArrayDeserializer(), ByteArrayDeserializer()).use { consumer ->
            consumer.subscribe(listOf(topic))
            val records = mutableListOf<ConsumerRecord<ByteArray, ByteArray>>()
            val end = System.nanoTime() + timeout.toNanos()
            // Stops at count or at the deadline. One poll can bring more records than asked, so
            // the list can be longer than count, and it is shorter if time ran out.
            while (records.size < count && System.nanoTime() < end) {
                records += consumer.poll(Duration.ofMillis(200))
            }
            return records
        }
    }

    override fun close() {
        // close returns only after the server has finished shutting down.
        server.shutdown()
        server.awaitShutdown()
    }
}

/** Runs a broker until the process is stopped: `KafkaBrokerKt [port]` (default 9092). */
fun main(args: Array<String>) {
    // An argument must parse as an Int, otherwise toInt throws; with no argument the port is 9092.
    val broker = KafkaBroker(args.firstOrNull()?.toInt() ?: 9092)
    println("Kafka broker on ${broker.bootstrapServers}")
    // Joining the current thread never returns, so the broker runs until the process is killed.
    Thread.currentThread().join()
}
