/*
 * Drives the sink task through the calls a Kafka Connect worker makes. A connector turns raw
 * properties into task properties, start is expected to fail at the licence check, and put and
 * preCommit are then called on the partly started task. Writes and deletes are seen as log lines
 * captured from the RecordStore logger, so assertions compare formatted messages rather than
 * stored records. Pauses and resumes are seen through a hand-written SinkTaskContext that keeps
 * the paused partitions. Records are processed on other threads, so checks poll against a deadline
 * instead of asserting right after put.
 */
package com.aerospike.connect.kafka.inbound

import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import com.aerospike.client.Bin
import com.aerospike.client.Key
import com.aerospike.client.Value
import com.aerospike.client.policy.WritePolicy
import com.aerospike.client.server.RecordStore
import com.aerospike.connect.KafkaMessagePackConverter
import com.aerospike.connect.inbound.InboundMessageTransformer
import com.aerospike.connect.inbound.aerospike.exception.AerospikeInboundException
import com.aerospike.connect.inbound.aerospike.exception.ConvertToAerospikeException
import com.aerospike.connect.inbound.operation.AerospikePutOperation
import com.aerospike.connect.inbound.operation.AerospikeRecordOperation
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.util.Properties
import java.util.concurrent.CountDownLatch
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.apache.kafka.clients.consumer.OffsetAndMetadata
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.metrics.PluginMetrics
import org.apache.kafka.connect.json.JsonConverter
import org.apache.kafka.connect.sink.SinkRecord
import org.apache.kafka.connect.sink.SinkTaskContext
import org.apache.kafka.connect.storage.StringConverter
import org.msgpack.jackson.dataformat.MessagePackFactory
import org.slf4j.LoggerFactory

/**
 * The sink as Kafka Connect drives it: the connector started with its shipped properties hands its task props
 * to the task; the task's start builds its injector and is refused by the licence check. Behind the check the
 * task is driven on as the worker does after start (put, preCommit), its records converted by the worker's
 * converters, into the Aerospike stand-in.
 */
class AerospikeSinkTaskTest {
    /**
     * The appender is started up front so that every event logged from here on is kept, in arrival
     * order, in its list.
     */
    private val writes = ListAppender<ILoggingEvent>().apply { start() }
    /**
     * Only the RecordStore logger feeds writeLog, so the log holds just its put and delete
     * messages. The appender is detached in stop so that events are not collected after the test.
     */
    private val storeLogger = (LoggerFactory.getLogger(RecordStore::class.java) as Logger).apply { addAppender(writes) }
    private val context = Context()
    /**
     * initialize comes before start, because the task reaches the partition assignment and pause
     * and resume through this context.
     */
    private val task = AerospikeSinkTask().apply { initialize(context) }

    @AfterTest
    fun stop() {
        storeLogger.detachAppender(writes)
        // Runs even though start threw, so whatever start set up before the refusal is shut down.
        task.stop()
    }

    /**
     * Uses the connector's own start and taskConfigs(1), so the task gets exactly the properties
     * the connector derives. single throws if the connector returns anything other than one
     * config.
     */
    private fun taskProps(vararg props: Pair<String, String>): MutableMap<String, String> {
        val connector = AerospikeSinkConnector()
        connector.start(mutableMapOf(*props))
        return connector.taskConfigs(1).single()
    }

    private fun shippedTaskProps(): MutableMap<String, String> {
        // The shipped file is read relative to the module directory. Its config-file path is given
        // from the repository root, so the connect/ prefix is stripped. users-msgpack is appended
        // to the shipped topic list for the MessagePack record below.
        val shipped = Properties().apply { File("src/main/resources/kafka-inbound-sink.properties").reader().use(::load) }
        return taskProps("config-file" to File(shipped.getProperty("config-file").removePrefix("connect/")).path,
            "topics" to shipped.getProperty("topics") + ",users-msgpack")
    }

    /** Starts the task; its licence check refuses, everything before it is set up. */
    private fun startBehindCheck(props: MutableMap<String, String>) {
        // Pinning the message makes a refusal for any other reason fail the test.
        val refused = assertFailsWith<AerospikeInboundException> { task.start(props) }
        assertEquals("mesg-kafka-connector feature not enabled on Aerospike Server.", refused.message)
    }

    private fun writeLog(): List<String> = writes.list.map { it.formattedMessage }

    /**
     * Calls check every 20 ms until it returns true. After 10 000 ms the failing check throws an
     * IllegalStateException whose message carries the current write log.
     */
    private fun eventually(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out, writes: ${writeLog()}" }
            Thread.sleep(20)
        }
    }

    /**
     * preCommit is given the worker's current offsets and returns the offsets that may be
     * committed, which are unwrapped to Longs for direct comparison. For example, passing users to
     * 2 returns users to 2 only once offsets 0 and 1 are written or skipped.
     */
    private fun offsets(vararg current: Pair<TopicPartition, Long>): Map<TopicPartition, Long> =
        task.preCommit(current.associate { it.first to OffsetAndMetadata(it.second) }).mapValues { it.value.offset() }

    @Test
    fun `the task's start asks the Aerospike stand-in for the Kafka feature and is refused`() {
        startBehindCheck(shippedTaskProps())
    }

    @Test
    fun `records on the topics become the mapped writes and only written offsets are committed`() {
        startBehindCheck(shippedTaskProps())
        // With schemas enabled, each JSON value is a schema and payload envelope. The false
        // argument configures the converter for values.
        val json = JsonConverter().apply { configure(mapOf("schemas.enable" to "true"), false) }
        val strings = StringConverter()
        fun jsonRecord(topic: String, offset: Long, key: String?, value: String): SinkRecord {
            // A null key yields a null Connect key, which is how the keyless records below are
            // built.
            val k = strings.toConnectData(topic, key?.toByteArray())
            val v = json.toConnectData(topic, value.toByteArray())
            return SinkRecord(topic, 0, k.schema(), k.value(), v.schema(), v.value(), offset)
        }
        val schema = """{"type":"struct","fields":[{"field":"id","type":"string","optional":true},
            {"field":"name","type":"string"},{"field":"age","type":"int32"}]}"""
        val u2 = Key("test", "users", Value.get("u2"))
        val msgpack = ObjectMapper(MessagePackFactory())
        // The same converter class is configured once for keys (true) and once for values (false).
        val keyConverter = KafkaMessagePackConverter().apply { configure(mutableMapOf<String, Any>(), true) }
        val valueConverter = KafkaMessagePackConverter().apply { configure(mutableMapOf<String, Any>(), false) }
        // Namespace, set, the client-computed digest of u2, and the user key u2.
        val keyList = listOf("test", "users", u2.digest, "u2")
        val msgpackKey = keyConverter.toConnectData("users-msgpack", msgpack.writeValueAsBytes(keyList))
        // The value message is built around the same key list and carries the bins name=Bo and
        // age=7, which the write asserted below expects.
        val msgpackValue = valueConverter.toConnectData("users-msgpack", msgpack.writeValueAsBytes(
            listOf(1, 1, listOf(keyList, 0, 0, 0, listOf(listOf("name", 3, 0, "Bo"), listOf("age", 1, 0, 7)))),
        ))
        val users = TopicPartition("users", 0)
        val msgpackUsers = TopicPartition("users-msgpack", 0)
        val removed = TopicPartition("users-removed", 0)

        task.put(listOf(
            jsonRecord("users", 0, "u1", """{"schema":$schema,"payload":{"id":"u1","name":"Ann","age":42}}"""),
            // No id: not convertible, and `invalid-record: ignore` lets its offset pass.
            jsonRecord("users", 1, null, """{"schema":$schema,"payload":{"name":"Cy","age":3}}"""),
            SinkRecord("users-msgpack", 0, null, msgpackKey.value(), null, msgpackValue.value(), 0),
        ))
        // Only two writes are expected, because the keyless users record is ignored. Returned
        // offsets are the next offset to read, so users at 2 covers offsets 0 and 1, and
        // users-msgpack at 1 covers offset 0.
        eventually { writeLog().size == 2 && offsets(users to 2, msgpackUsers to 1) == mapOf(users to 2L, msgpackUsers to 1L) }
        // The text from gen= on is cut off so only operation, key and bins are compared. A set is
        // used because the two writes come from different topics and are not compared in order.
        assertEquals(setOf("put test.users key=u1 bins={id=u1, name=Ann, age=42}", "put test.users key=u2 bins={name=Bo, age=7}"),
            writeLog().map { it.substringBefore(" gen=") }.toSet())

        // The record key maps to a delete; a record without a key kills the task (`invalid-record: kill-task`).
        task.put(listOf(
            jsonRecord("users-removed", 0, "u2", """{"schema":{"type":"string"},"payload":"gone"}"""),
            jsonRecord("users-removed", 1, null, """{"schema":{"type":"string"},"payload":"no key"}"""),
        ))
        // users-removed comes back as 1, not 2: the keyless record at offset 1 was not written, so
        // only offset 0 may be committed.
        eventually { writeLog().size == 3 && offsets(removed to 2) == mapOf(removed to 1L) }
        assertEquals("delete test.users key=u2 existed=true", writeLog()[2])
        // The kill-task failure of the keyless record is thrown by the next put, even one with no
        // records.
        assertFailsWith<ConvertToAerospikeException> { task.put(emptyList()) }
    }

    @Test
    fun `records of one key are written in order and partitions pause and resume at the queue limits`() {
        // The inline config allows 4 queued records and 2 processing threads, so the four records
        // below fill the queue and two keys can be transformed at once.
        startBehindCheck(taskProps("topics" to "held", "config" to """
            aerospike: { seeds: [ { 127.0.0.1: { port: 3000 } } ] }
            max-queued-records: 4
            processing-threads: 2
            topics:
              held: { invalid-record: kill-task, message-transformer: { class: ${HeldTransformer::class.java.name} } }
        """.trimIndent()))
        val held = TopicPartition("held", 0)
        // The context reports this partition as assigned, so the task can pause and resume it.
        context.assigned += held
        // A fresh latch makes every transform block until countDown.
        HeldTransformer.release = CountDownLatch(1)
        // The record value is its offset, which HeldTransformer writes into the offset bin.
        fun record(offset: Long, key: String) = SinkRecord("held", 0, null, key, null, offset, offset)

        task.put(listOf(record(0, "a"), record(1, "a"), record(2, "b"), record(3, "a")))
        // Four queued records reach max-queued-records 4, so the partition is paused before put
        // returns.
        assertEquals(setOf(held), context.paused)
        // Only two transforms start, one per key, because a record waits for the earlier record of
        // its key.
        eventually { HeldTransformer.seen.size == 2 }
        assertEquals(setOf(0L, 2L), HeldTransformer.seen.toSet()) // a/1 and a/3 wait for a/0
        HeldTransformer.release.countDown()
        // Four writes: a/0, a/1, a/3 and b/2.
        eventually { writeLog().size == 4 }
        assertEquals(listOf("key=a bins={offset=0}", "key=a bins={offset=1}", "key=a bins={offset=3}"),
            writeLog().filter { "key=a" in it }.map { it.substringAfter("held ").substringBefore(" gen") })
        // All four offsets are written, so 4 comes back unchanged.
        assertEquals(mapOf(held to 4L), offsets(held to 4))
        // Resuming happens on a later put, so an empty put is needed before the paused set
        // empties.
        task.put(emptyList())
        assertEquals(emptySet(), context.paused)

        // A partition closed in a rebalance drops the records queued behind a key; they no longer count.
        HeldTransformer.release = CountDownLatch(1)
        // Four records of one key fill the queue again. c/5 is transformed while c/6 to c/8 wait
        // behind it, which brings seen to 5.
        task.put((5L..8L).map { record(it, "c") })
        assertEquals(setOf(held), context.paused)
        eventually { HeldTransformer.seen.size == 5 }
        // Closing the partition while c/5 is held drops c/6 to c/8, so only one more write appears
        // after the release.
        task.close(mutableListOf(held))
        HeldTransformer.release.countDown()
        eventually { writeLog().size == 5 }
        // put is repeated inside the poll because the queued count falls only once the held write
        // completes.
        eventually { task.put(emptyList()); context.paused.isEmpty() }
    }

    /**
     * Keeps pauses and resumes in sets and the assignment set the tests fill. Offset, timeout and
     * commit requests are ignored, and pluginMetrics throws, so any call to it fails the test.
     */
    private class Context : SinkTaskContext {
        val assigned = mutableSetOf<TopicPartition>()
        val paused = mutableSetOf<TopicPartition>()
        override fun configs(): Map<String, String> = emptyMap()
        override fun offset(offsets: Map<TopicPartition, Long>) {}
        override fun offset(tp: TopicPartition, offset: Long) {}
        override fun timeout(timeoutMs: Long) {}
        override fun assignment(): Set<TopicPartition> = assigned
        override fun pause(vararg partitions: TopicPartition) { paused += partitions }
        override fun resume(vararg partitions: TopicPartition) { paused -= partitions.toSet() }
        override fun requestCommit() {}
        override fun pluginMetrics(): PluginMetrics = throw UnsupportedOperationException()
    }
}

/** A custom transformer of whole Kafka records that holds each record until released; writes its offset. */
class HeldTransformer : InboundMessageTransformer<SinkRecord> {
    /**
     * Records the offset before blocking, so tests can see which records have started. await
     * returns at once after the latch is counted down.
     */
    override fun transform(record: SinkRecord): AerospikeRecordOperation {
        seen += record.kafkaOffset()
        release.await()
        return AerospikePutOperation(Key("test", "held", Value.get(record.key())), WritePolicy(), listOf(Bin("offset", record.value())))
    }

    companion object {
        /**
         * The list is shared by every instance and worker thread, hence it is synchronized.
         * release is volatile so a latch replaced by the test is seen by the worker threads.
         */
        val seen: MutableList<Long> = java.util.Collections.synchronizedList(mutableListOf())
        @Volatile
        lateinit var release: CountDownLatch
    }
}
