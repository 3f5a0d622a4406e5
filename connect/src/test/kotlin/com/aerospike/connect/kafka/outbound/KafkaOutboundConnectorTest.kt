/*
 * Starts the outbound connector as its main would, from a copy of the shipped YAML with fresh
 * ports and the broker address swapped in. It then sends records over XDR and reads what reaches
 * Kafka. send returns the ack code for each record. The first test expects 0 for every send and
 * then decodes each topic in the format of its set. The second test points the connector at an
 * unused port and expects 11. Each connector is stopped in finally.
 */
package com.aerospike.connect.kafka.outbound

import com.aerospike.client.Bin
import com.aerospike.client.Key
import com.aerospike.client.Value
import com.aerospike.client.command.WireMessage
import com.aerospike.connect.kafka.outbound.parser.KafkaAvroOutboundRecordGenerator
import com.aerospike.connect.outbound.parser.AvroRecordOutboundRecordGenerator
import com.aerospike.connect.testing.KafkaBroker
import com.aerospike.connect.testing.freePort
import com.aerospike.server.xdr.XdrSender
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import org.apache.avro.Schema
import org.apache.avro.generic.GenericDatumReader
import org.apache.avro.generic.GenericRecord
import org.apache.avro.io.DecoderFactory
import org.msgpack.core.MessagePack

/**
 * The Kafka outbound connector started as its main starts it, with the example configuration pointed at a
 * broker on loopback: records shipped over XDR arrive on the topics of their sets in each set's format.
 */
class KafkaOutboundConnectorTest {
    private val mapper = ObjectMapper()

    private val recordSchema = Schema.Parser().parse(avroSchema("avro-users"))

    private fun start(bootstrapServers: String): Pair<KafkaOutboundConnector, Int> {
        // The XDR port is returned with the connector so that send can reach it.
        val xdrPort = freePort()
        val file = File(Files.createTempDirectory("connector").toFile(), "config.yml")
        file.writeText(
            File("src/main/resources/kafka-outbound.yml").readText()
                .replace("port: 8901", "port: $xdrPort").replace("port: 8902", "port: ${freePort()}")
                .replace("127.0.0.1:9092", bootstrapServers) + """
                |  avro-batched:
                |    batching: {max-records: 2}
                |    format: {mode: avro, schema: '{"type": "array", "items": $recordSchema}'}
                |""".trimMargin()
        )
        return KafkaOutboundConnector().apply { start(arrayOf("-f", file.path, "-ie")) } to xdrPort
    }

    private fun send(port: Int, ns: String, set: String, key: String, bins: Map<String, Any?> = emptyMap()) =
        XdrSender("127.0.0.1", port).use {
            // An empty bin map is encoded as a delete, through bins.isEmpty(). sendTcp's result is
            // the ack code the tests assert.
            it.sendTcp(
                WireMessage.encode(
                    Key(ns, set, Value.get(key)), bins.map { (k, v) -> Bin(k, Value.get(v)) }, bins.isEmpty(), 1, 0,
                    System.currentTimeMillis(),
                )
            )
        }

    /**
     * offset skips a header. Kafka Avro payloads are read from offset 5, past the magic byte and
     * the four-byte schema id.
     */
    private fun avro(bytes: ByteArray, schema: Schema, offset: Int = 0): GenericRecord =
        GenericDatumReader<GenericRecord>(schema)
            .read(null, DecoderFactory.get().binaryDecoder(bytes, offset, bytes.size - offset, null))

    @Test
    fun `records arrive on their sets' topics as JSON, msgpack, Avro and Kafka Avro, and in batches`() {
        KafkaBroker().use { broker ->
            val (connector, port) = start(broker.bootstrapServers)
            try {
                assertEquals(0, send(port, "test", "json-users", "u1", mapOf("name" to "Ann", "age" to 42L)))
                assertEquals(0, send(port, "test", "json-users", "u1"))
                assertEquals(0, send(port, "test", "msgpack-users", "u2", mapOf("name" to "Bo")))
                assertEquals(0, send(port, "test", "avro-users", "u3", mapOf("name" to "Cy", "age" to 30L)))
                assertEquals(0, send(port, "test", "kafka-avro-users", "u4", mapOf("name" to "Di", "age" to 51L)))
                assertEquals(0, send(port, "test", "kafka-avro-users", "u4"))
                // The two records are sent concurrently so that both can fall into one batch
                // before either ack is awaited.
                val batch = listOf("u5", "u6").map {
                    CompletableFuture.supplyAsync { send(port, "batched", "batch-users", it, mapOf("name" to it)) }
                }
                assertEquals(listOf(0, 0), batch.map { it.get() })
                val avroBatch = listOf("u7", "u8").map {
                    CompletableFuture.supplyAsync { send(port, "avro-batched", "avro-batch-users", it, mapOf("name" to it)) }
                }
                assertEquals(listOf(0, 0), avroBatch.map { it.get() })

                val json = broker.consume("json-users", 2)
                // The second u1 send had no bins, so it arrives as a delete.
                assertEquals(listOf("write", "delete"), json.map { mapper.readTree(it.value())["msg"].asText() })
                // The JSON key is an array whose fourth element is the user key.
                assertEquals("u1", mapper.readTree(json[0].key())[3].asText())
                assertEquals("Ann", mapper.readTree(json[0].value())["bins"][0]["value"].asText())

                val msgpack = broker.consume("msgpack-users", 1).single()
                assertEquals(true, MessagePack.newDefaultUnpacker(msgpack.value()).unpackValue().toString().contains("Bo"))

                val avroRecord = avro(broker.consume("avro-users", 1).single().value(), recordSchema)
                assertEquals("Cy", (avroRecord["bins"] as GenericRecord)["name"].toString())

                val (write, delete) = broker.consume("kafka-avro-users", 2)
                // A first byte of 0 is the Kafka Avro magic byte.
                assertEquals(0, write.value()[0].toInt())
                assertEquals("Di", avro(write.value(), Schema.Parser().parse(avroSchema("kafka-avro-users")), 5)["name"].toString())
                assertEquals("delete", avro(delete.value(), KafkaAvroOutboundRecordGenerator.metadataSchema(), 5)["msg"].toString())
                assertEquals("u4", avro(write.key(), AvroRecordOutboundRecordGenerator.keySchema, 5)["userKey"].toString())
                // Bytes 1 to 4 are the schema id, and the key and value carry different ids.
                assertNotEquals(ByteBuffer.wrap(write.value(), 1, 4).int, ByteBuffer.wrap(write.key(), 1, 4).int)

                val batched = broker.consume("batch-users", 1).single()
                // One message holds both records as a JSON array, in either order.
                assertEquals(setOf("u5", "u6"), mapper.readTree(batched.value()).map { it["key"][3].asText() }.toSet())
                val avroBatched = broker.consume("avro-batch-users", 1).single().value()
                val items = GenericDatumReader<List<GenericRecord>>(Schema.createArray(recordSchema))
                    .read(null, DecoderFactory.get().binaryDecoder(avroBatched, null))
                assertEquals(setOf("u7", "u8"), items.map { it["userKey"].toString() }.toSet())
            } finally {
                connector.stop()
            }
        }
    }

    @Test
    fun `a broker that is down is acked as a temporary error`() {
        val (connector, port) = start("127.0.0.1:${freePort()}")
        try {
            // 11 is the ack the connector returns when the broker cannot be reached.
            assertEquals(11, send(port, "test", "json-users", "u1", mapOf("name" to "Ann")))
        } finally {
            connector.stop()
        }
    }

    /** The schema of the set's format in the example configuration. */
    private fun avroSchema(set: String): String {
        // The schema text is read from the shipped YAML, so the test follows any change to it.
        val yaml = com.fasterxml.jackson.dataformat.yaml.YAMLMapper().readTree(File("src/main/resources/kafka-outbound.yml"))
        return yaml["namespaces"]["test"]["sets"][set]["format"]["schema"].asText()
    }
}
