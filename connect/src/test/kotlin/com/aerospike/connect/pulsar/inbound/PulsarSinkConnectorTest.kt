/*
 * Runs PulsarSinkConnector as Pulsar IO would, with configs read from the test resource and a
 * SinkContext proxy that lists the topics users and gone. Records are built in the test with fake
 * GenericRecord values; their ack and fail add lines to outcomes. An appender on the RecordStore
 * logger collects the writes, so each ack line shows how many writes had been logged at that
 * moment. The write test skips open's licence check by calling the private config parser through
 * reflection and injecting the sink with Guice itself, while the other tests go through open and
 * expect it to fail.
 */
package com.aerospike.connect.pulsar.inbound

import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import com.aerospike.client.server.RecordStore
import com.aerospike.connect.inbound.aerospike.exception.AerospikeInboundException
import com.aerospike.connect.pulsar.inbound.config.PulsarInboundConfig
import com.aerospike.connect.pulsar.inbound.converter.PulsarRecord
import com.aerospike.connect.pulsar.inbound.exception.ConfigurationException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.google.inject.Guice
import java.lang.reflect.Proxy
import java.util.Optional
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.apache.pulsar.client.api.schema.Field
import org.apache.pulsar.client.api.schema.GenericRecord
import org.apache.pulsar.functions.api.Record
import org.apache.pulsar.io.core.SinkContext
import org.slf4j.LoggerFactory

/**
 * The Pulsar sink as Pulsar IO runs it, with the sink configuration shipped in `pulsar-inbound-sink.yml`:
 * `open` with its `configs` map, records with a topic name, a value and ack/fail callbacks.
 */
class PulsarSinkConnectorTest {
    /**
     * Keeps only the configs entry of the YAML file, which is the map open takes.
     */
    @Suppress("UNCHECKED_CAST")
    private val configs = ObjectMapper(YAMLFactory()).readValue(
        javaClass.getResource("/pulsar-inbound-sink.yml"), Map::class.java,
    )["configs"] as Map<String, Any>

    /**
     * A dynamic proxy answers getInputTopics with users and gone, and returns null for every other
     * SinkContext method.
     */
    private val context = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SinkContext::class.java)) { _, m, _ ->
        if (m.name == "getInputTopics") listOf("users", "gone") else null
    } as SinkContext

    /**
     * Filled by the records' ack and fail calls, in call order.
     */
    private val outcomes = mutableListOf<String>()
    /**
     * Started and attached to RecordStore's logger when the test object is built, so the messages
     * the test reads as writes are collected from the start.
     */
    private val writes = ListAppender<ILoggingEvent>().apply {
        start()
        (LoggerFactory.getLogger(RecordStore::class.java) as Logger).addAppender(this)
    }

    /**
     * Field indexes follow the argument order. getField looks the name up among the pairs and
     * gives null for a missing field, as with id in the last two records.
     */
    private fun record(topic: String, vararg fields: Pair<String, Any?>) = object : Record<GenericRecord> {
        private val genericRecord = object : GenericRecord {
            override fun getSchemaVersion(): ByteArray? = null
            override fun getFields() = fields.mapIndexed { i, f -> Field(f.first, i) }
            override fun getField(fieldName: String): Any? = fields.toMap()[fieldName]
        }

        // The full persistent topic name; the test expects the sink to map it to the short topic
        // names that the context lists.
        override fun getTopicName() = Optional.of("persistent://public/default/$topic")
        override fun getValue(): GenericRecord = genericRecord
        // Records writes.list.size at the moment of the ack, which shows whether the record's
        // write was logged before it was acked.
        override fun ack() { outcomes += "ack ${fields.toMap()} after ${writes.list.size} writes" }
        override fun fail() { outcomes += "fail ${fields.toMap()}" }
    }

    /**
     * Through the real open, the connector asks Aerospike for the pulsar-connector feature, and
     * the test expects refusal with exactly this message.
     */
    @Test
    fun `open asks Aerospike for the pulsar-connector feature and is refused`() {
        val e = assertFailsWith<AerospikeInboundException> { PulsarSinkConnector().open(configs, context) }
        assertEquals("pulsar-connector feature not enabled on Aerospike Server.", e.message)
    }

    @Test
    fun `records become the mapped Aerospike writes, each acked after its write`() {
        // open up to its licence check: the configuration parsed from the map, the sink's injector.
        val sink = PulsarSinkConnector()
        // parsePulsarInboundConfig and pulsarInboundConfig are private and are reached through
        // reflection, so renaming either one breaks this test.
        PulsarSinkConnector::class.java.getDeclaredMethod("parsePulsarInboundConfig", Map::class.java, SinkContext::class.java)
            .apply { isAccessible = true }.invoke(sink, configs, context)
        val config = PulsarSinkConnector::class.java.getDeclaredField("pulsarInboundConfig")
            .apply { isAccessible = true }.get(sink) as PulsarInboundConfig
        // Fills the sink's injected members from a PulsarInboundModule built on the parsed config.
        Guice.createInjector(PulsarInboundModule(config)).injectMembers(sink)

        sink.write(record("users", "id" to "p1", "name" to "Ann", "age" to 42))
        sink.write(record("users", "id" to "p2", "name" to "Bo", "age" to 7))
        // A record on gone becomes a delete of the same key; p1 was put above, so the log shows
        // existed=true.
        sink.write(record("gone", "id" to "p1"))
        // Without an id field, the users record is acked with no new write logged, so the count
        // stays at 3.
        sink.write(record("users", "name" to "Cy"))
        // The same id-less record on gone ends in fail rather than ack.
        sink.write(record("gone", "name" to "Cy"))
        sink.close()

        // The acks follow write order, and each one comes after its own write has been logged.
        assertEquals(
            listOf(
                "ack {id=p1, name=Ann, age=42} after 1 writes",
                "ack {id=p2, name=Bo, age=7} after 2 writes",
                "ack {id=p1} after 3 writes",
                "ack {name=Cy} after 3 writes",
                "fail {name=Cy}",
            ),
            outcomes,
        )
        // Both puts are the first generation for their keys, and the delete follows and finds p1.
        assertEquals(
            listOf(
                "put test.users key=p1 bins={name=Ann, age=42} gen=1",
                "put test.users key=p2 bins={name=Bo, age=7} gen=1",
                "delete test.users key=p1 existed=true",
            ),
            writes.list.map { it.formattedMessage },
        )
        // A record's whole value maps each field to its value.
        assertEquals(mapOf("id" to "p3", "age" to 1), PulsarRecord(record("users", "id" to "p3", "age" to 1)).value)
    }

    /**
     * openWith merges a users topic parsed from YAML into the configs, runs open, and returns the
     * message of the ConfigurationException it throws.
     */
    @Test
    fun `config rules the sink checks`() {
        fun openWith(users: String): String {
            val yaml = ObjectMapper(YAMLFactory())
            @Suppress("UNCHECKED_CAST")
            val topics = (configs["topics"] as Map<String, Any>) + ("users" to yaml.readValue(users, Map::class.java))
            return assertFailsWith<ConfigurationException> { PulsarSinkConnector().open(configs + ("topics" to topics), context) }
                .message!!
        }
        // The shared start of the mapping: static namespace test and a key read from the value
        // field id. Each case closes it with its own bins clause.
        val mapping = "mapping: { namespace: { mode: static, value: test }, key-field: { source: value-field, field-name: id },"
        // A single-bin mapping that reads from the key field is refused.
        assertTrue(openWith("$mapping bins: { type: single-bin, source: key-field, field-name: a } }")
            .endsWith("single-bin can not have source 'key-field'"))
        assertTrue(openWith("$mapping bins: { type: multi-bins, all-key-fields: true } }")
            .endsWith("all-key-fields should be false as Pulsar key is an optional String"))
    }
}
