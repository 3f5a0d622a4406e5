/*
 * Encodes one Aerospike record with WireMessage, feeds the bytes to TcpRecordParser and checks the
 * body that each outbound record generator (JSON, flat JSON, MessagePack and Avro) builds from it.
 * payload chains the steps: parse fills the generator, then getFormattedRecord is called with
 * empty metadata and an empty set, and the result is cast to InbuiltBytesOutboundRecord to get its
 * bytes. The bins cover string, integer, float, bytes, list, map and GeoJSON, so each format's
 * type handling is exercised. The last test changes header bytes or cuts the message short and
 * checks the parser's exceptions.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.client.Bin
import com.aerospike.client.Key
import com.aerospike.client.Value
import com.aerospike.client.command.WireMessage
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.apache.avro.Schema
import org.apache.avro.generic.GenericDatumReader
import org.apache.avro.io.DecoderFactory
import org.msgpack.core.MessagePack

/**
 * Aerospike record messages in the XDR wire format, parsed by the project's TCP record parser into the
 * records of each outbound record generator.
 */
class XdrRecordParsingTest {
    /**
     * A string user key u1; the JSON tests expect it at index 3 of the key array, after the
     * namespace and set at 0 and 1.
     */
    private val key = Key("test", "users", Value.get("u1"))
    /**
     * The bin order here is the order the JSON bins array must keep, because the type-name
     * assertion compares position by position.
     */
    private val bins = listOf(
        Bin("name", Value.get("Ann")),
        Bin("age", Value.get(42L)),
        Bin("score", Value.get(9.5)),
        Bin("raw", Value.get(byteArrayOf(1, 2, 3))),
        Bin("tags", Value.get(listOf("a", 7L))),
        Bin("attrs", Value.get(mapOf("k" to "v"))),
        Bin.asGeoJSON("loc", """{"type":"Point","coordinates":[1.0,2.0]}"""),
    )
    /**
     * A fixed last-update time, so the JSON lut field can be compared exactly.
     */
    private val lastUpdateTimeMs = 1_700_000_000_000L
    private val mapper = ObjectMapper()

    /**
     * Encodes a fresh non-delete message on each call; generation 3 is the value the JSON gen
     * field is checked against.
     */
    private fun write() = WireMessage.encode(key, bins, false, 3, 100, lastUpdateTimeMs)

    private fun payload(message: ByteArray, generator: StreamingOutboundRecordGenerator): ByteArray {
        // Parses one message from the stream into the generator; each caller passes a new
        // generator.
        TcpRecordParser(ByteArrayInputStream(message)).parse(generator)
        val record = generator.getFormattedRecord(EmptyOutboundMetadata.INSTANCE, emptySet())
        // The cast throws ClassCastException if a generator returns any other record type.
        return (record as InbuiltBytesOutboundRecord).value
    }

    /**
     * Checks shared by formats that give bins by name. JSON, once reshaped into a name map, and
     * flat JSON must agree on these values.
     */
    private fun assertBins(bins: JsonNode) {
        assertEquals("Ann", bins["name"].asText())
        assertEquals(42, bins["age"].asInt())
        assertEquals(9.5, bins["score"].asDouble())
        assertEquals("a", bins["tags"][0].asText())
        assertEquals(7, bins["tags"][1].asInt())
        assertEquals("v", bins["attrs"]["k"].asText())
    }

    /**
     * JSON keeps bins as a list of name, type and value objects, while flat JSON puts them at the
     * top level with metadata under the given key. The MessagePack and Avro bodies are decoded and
     * then searched.
     */
    @Test
    fun `a written record becomes the JSON, flat JSON, msgpack and Avro records`() {
        val json = mapper.readTree(payload(write(), JsonOutboundRecordGenerator(false)))
        assertEquals("write", json["msg"].asText())
        assertEquals(listOf("test", "users"), json["key"].take(2).map { it.asText() })
        assertEquals("u1", json["key"][3].asText())
        assertEquals(3, json["gen"].asInt())
        assertEquals(lastUpdateTimeMs, json["lut"].asLong())
        // Reshapes [{name, type, value}] into a name-to-value map so assertBins can read it the
        // same way it reads flat JSON.
        val jsonBins = json["bins"].associate { it["name"].asText() to it["value"] }
        assertBins(mapper.valueToTree(jsonBins))
        assertEquals(listOf("str", "int", "float", "blob", "list", "map", "geojson"), json["bins"].map { it["type"].asText() })
        // The blob bytes 1, 2, 3 come out as the base64 text AQID.
        assertEquals("AQID", jsonBins["raw"]!!.asText())
        // GeoJSON is embedded as a JSON object, not a quoted string, so its type field can be read
        // directly.
        assertEquals("Point", jsonBins["loc"]!!["type"].asText())

        val flat = mapper.readTree(payload(write(), FlatJsonOutboundRecordGenerator("metadata", false)))
        assertBins(flat)
        assertEquals("users", flat["metadata"]["set"].asText())
        // Flat JSON also keeps the GeoJSON as an object, with its coordinates array intact.
        assertEquals(listOf(1.0, 2.0), flat["loc"]["coordinates"].map { it.asDouble() })

        val msgpack = MessagePack.newDefaultUnpacker(payload(write(), MessagePackOutboundRecordGenerator()))
            .unpackValue().toJson()
        // Each bin is [name, particle type, flags, value].
        val binParts = listOf(
            "[\"name\",3,0,\"Ann\"]", "[\"age\",1,0,42]", "[\"score\",2,0,9.5]",
            "[\"tags\",20,0,[\"a\",7]]", "[\"attrs\",19,0,{\"k\":\"v\"}]", "[\"loc\",23,0,",
        )
        // Checking each part with contains on the JSON text does not depend on the order of bins
        // in the packed body. The loc part stops at the comma, so only its name, type and flags
        // are checked.
        for (part in binParts) {
            assertTrue(msgpack.contains(part), "$part in $msgpack")
        }

        // The reader schema is a top-level map of unions, with bins as a nested map whose union
        // covers every value type in the record. The same schema object is given to the generator
        // below.
        val schema = Schema.Parser().parse(
            """{"type":"map","values":["string","bytes","long","double","int","boolean",
              {"type":"map","values":["null","string","long","double","bytes",
                {"type":"array","items":["string","long"]},{"type":"map","values":"string"}]}]}"""
        )
        // Avro's generic reader returns map keys as Utf8, so they are turned into String before
        // lookup.
        val avro = GenericDatumReader<Map<*, *>>(schema).read(
            null, DecoderFactory.get().binaryDecoder(payload(write(), AvroMapOutboundRecordGenerator(schema, false)), null)
        ).mapKeys { it.key.toString() }
        assertEquals("write", avro["msg"].toString())
        val avroBins = (avro["bins"] as Map<*, *>).mapKeys { it.key.toString() }
        assertEquals(42L, avroBins["age"])
        // Bytes come back as a ByteBuffer, which equals compares by its remaining content.
        assertEquals(ByteBuffer.wrap(byteArrayOf(1, 2, 3)), avroBins["raw"])
        // String list items also come back as Utf8, so items that are not Long are converted to
        // String before being compared with a and 7L.
        assertEquals(listOf("a", 7L), (avroBins["tags"] as List<*>).map { if (it is Long) it else it.toString() })
    }

    @Test
    fun `a delete becomes a delete record without bins`() {
        // A delete with no bins, generation 4 and zero times. The JSON keeps the key but has no
        // bins field at all.
        val json = mapper.readTree(payload(WireMessage.encode(key, emptyList(), true, 4, 0, 0), JsonOutboundRecordGenerator(false)))
        assertEquals("delete", json["msg"].asText())
        assertEquals("u1", json["key"][3].asText())
        assertFalse(json.has("bins"))
    }

    /**
     * Each case copies the message and then either drops its end or changes one header byte. The
     * test expects the short message to give InsufficientBufferException and each changed byte to
     * give UnsupportedMessageFormatException.
     */
    @Test
    fun `a truncated or unknown-format message is refused with the parser's exceptions`() {
        val message = write()
        assertFailsWith<InsufficientBufferException> {
            // Dropping the last five bytes makes the parser run out of input partway through the
            // record.
            payload(message.copyOf(message.size - 5), JsonOutboundRecordGenerator(false))
        }
        assertFailsWith<UnsupportedMessageFormatException> {
            payload(message.copyOf().also { it[0] = 3 }, JsonOutboundRecordGenerator(false))
        }
        assertFailsWith<UnsupportedMessageFormatException> {
            payload(message.copyOf().also { it[1] = 7 }, JsonOutboundRecordGenerator(false))
        }
        assertFailsWith<UnsupportedMessageFormatException> {
            payload(message.copyOf().also { it[8] = 20 }, JsonOutboundRecordGenerator(false))
        }
    }
}
