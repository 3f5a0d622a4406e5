/*
 * Starts the ESP outbound connector through ConnectorRun with a YAML configuration for each test,
 * sends it XDR records and checks what the receiver got and which acks came back. Each test adds
 * destination blocks built by destinations to its configuration, so every route a record can take
 * must match one of those names. paths turns the receiver's recorded requests into the URL paths
 * the connector posted to, in the order they arrived. The TLS test opens its own client socket
 * rather than using the run's sender, because that sender is bound to the plain XDR port.
 */
package com.aerospike.connect.outbound

import com.aerospike.connect.testing.ConnectorRun
import com.aerospike.connect.testing.TestCertificate
import com.aerospike.connect.testing.freePort
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.DataInputStream
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.test.Test
import kotlin.test.assertEquals
import org.msgpack.core.MessagePack

/**
 * The outbound library's routing, formats, bin transforms and record ordering, run by the outbound
 * server as a connector joins them (the ESP connector, whose destinations are named by the routes).
 */
class OutboundServerTest {
    /**
     * One Jackson reader shared by the tests for the JSON bodies the receiver collected; it keeps
     * no state between reads.
     */
    private val mapper = ObjectMapper()

    /** Destinations named [names], each posting to the receiver's path /name. */
    private fun destinations(vararg names: String) = "destinations:\n" + names.joinToString("") {
        "  $it:\n    urls: [RECEIVER_HTTP1/$it]\n    protocol: HTTP_1_1\n"
    }

    /**
     * Gives one path per request that is not a health check, so a list such as [/test, /EU] shows
     * both which destination each record reached and in what order.
     */
    private fun ConnectorRun.paths() = records().map { it.path() }

    /**
     * Routing is nested: the top-level route is by namespace, sales overrides it with set routing,
     * and events overrides it with routing on the region bin. Namespace test has no override, so
     * its record goes to /test.
     */
    @Test
    fun `records are routed by namespace, set, bin value and path, with transforms and the fallback`() {
        ConnectorRun(
            """
            format:
              mode: json
            routing:
              mode: namespace
              type: topic
            namespaces:
              sales:
                routing:
                  mode: set
                  type: topic
                  transforms: [lowercase, {regex: {pattern: "^", replacement: "set-"}}]
              events:
                routing:
                  mode: bin
                  type: topic
                  bin: region
                  default: central
                  transforms: [trim, uppercase]
            """.trimIndent() + "\n" + destinations("test", "set-orders", "EU", "central")
        ).use { run ->
            assertEquals(0, run.send("test", "a", "k1", mapOf("x" to 1L)))
            // Set ORDERS is lowercased to orders, then the regex on ^ puts set- in front, giving
            // set-orders, which matches the second destination.
            assertEquals(0, run.send("sales", "ORDERS", "k2", mapOf("x" to 2L)))
            // The bin value " eu " is trimmed to eu and uppercased to EU, which names the third
            // destination.
            assertEquals(0, run.send("events", "a", "k3", mapOf("region" to " eu ")))
            // This record has no region bin, so the route takes the default, central.
            assertEquals(0, run.send("events", "a", "k4", mapOf("x" to 4L)))
            // Four sends, each acked with 0, give four posts, one to each destination, in the
            // order the records were sent.
            assertEquals(listOf("/test", "/set-orders", "/EU", "/central"), run.paths())
            // A route to a destination the connector does not have is refused with a temporary error.
            assertEquals(11, run.send("sales", "other", "k5", mapOf("x" to 5L)))
        }
        ConnectorRun(
            """
            format:
              mode: json
            routing:
              mode: path
              type: topic
              transforms: [{regex: {pattern: "^/$", replacement: "root"}}]
            """.trimIndent() + "\n" + destinations("root"),
            protocol = "HTTP_1_1",
        ).use { run ->
            assertEquals(200, run.post("test", "a", "k1", mapOf("x" to 1L)))
            // The 200 is the connector's HTTP reply, and exactly one record reached /root.
            assertEquals(listOf("/root"), run.paths())
        }
    }

    /**
     * Both namespaces share the static route to events and the bin transforms. test keeps the
     * top-level flat-json format, and packed replaces it with message-pack.
     */
    @Test
    fun `each namespace gets its format, and bin transforms rename and select bins`() {
        ConnectorRun(
            """
            format:
              mode: flat-json
              metadata-key: meta
            bin-transforms:
              map: {name: full_name}
              transforms: [uppercase]
              exclude: {type: specified, bins: [secret]}
            routing:
              mode: static
              type: topic
              destination: events
            namespaces:
              packed:
                format:
                  mode: message-pack
            """.trimIndent() + "\n" + destinations("events")
        ).use { run ->
            assertEquals(0, run.send("test", "a", "k1", mapOf("name" to "Ann", "age" to 42L, "secret" to "s")))
            assertEquals(0, run.send("packed", "a", "k2", mapOf("age" to 7L)))
            // The destructuring expects exactly two bodies in send order: the flat JSON for k1
            // first, then the MessagePack for k2.
            val (flat, packed) = run.records()
            val json = mapper.readTree(flat.bodyText())
            // The test expects a bin renamed by the map to keep the mapped name as given
            // (full_name, not uppercased), while age, which is not in the map, is uppercased to
            // AGE.
            assertEquals("Ann", json["full_name"].asText())
            assertEquals(42, json["AGE"].asInt())
            // secret must be missing under both its original and its uppercased name, so the
            // exclusion holds whatever the case transform does.
            assertEquals(false, json.has("secret") || json.has("SECRET"))
            // metadata-key meta places the record's metadata, including the user key k1, under the
            // meta object.
            assertEquals("k1", json["meta"]["userKey"].asText())
            val msgpack = MessagePack.newDefaultUnpacker(packed.body()).unpackValue().toJson()
            // The packed body keeps each bin as [name, particle type, flags, value], and here the
            // name is already uppercased to AGE with value 7.
            assertEquals(true, msgpack.contains("[\"AGE\",1,0,7]"), msgpack)
        }
    }

    /**
     * With record-ordering on, a record for key k1 whose last-update time is older than one
     * already sent is acked with 0 but not posted. Trace: 2.0e12 ms is sent, 1.9e12 is older and
     * dropped, 2.1e12 is newer and sent, so the bodies hold values 1 and 3.
     */
    @Test
    fun `acks come back in order, and with record ordering an older record is acked and not sent`() {
        ConnectorRun(
            """
            format:
              mode: json
            record-ordering:
              enable: true
            routing:
              mode: namespace
              type: topic
            """.trimIndent() + "\n" + destinations("test")
        ).use { run ->
            val acks = listOf(
                run.send("test", "a", "k1", mapOf("v" to 1L), lastUpdateTimeMs = 2_000_000_000_000),
                run.send("missing", "a", "k2", mapOf("v" to 2L)),
                run.send("test", "a", "k1", mapOf("v" to 0L), lastUpdateTimeMs = 1_900_000_000_000),
                run.send("test", "a", "k1", mapOf("v" to 3L), lastUpdateTimeMs = 2_100_000_000_000),
            )
            // The second record's namespace, missing, has no route destination, so it gets 11, and
            // the acks come back in send order.
            assertEquals(listOf(0, 11, 0, 0), acks)
            // In JSON mode bins is a list of objects with name and value; bins[0] is v, the only
            // bin.
            assertEquals(listOf(1, 3), run.records().map { mapper.readTree(it.bodyText())["bins"][0]["value"].asInt() })
        }
    }

    /**
     * Writes a PEM key and certificate to a temporary folder and adds a tls block, on its own free
     * port, to the service section through the service parameter. The client trusts only the test
     * certificate, which it holds in a PKCS12 trust store built in memory.
     */
    @Test
    fun `the XDR port takes records over TLS when a TLS port is configured`() {
        val dir = Files.createTempDirectory("xdr-tls").toFile()
        val certificate = TestCertificate()
        val cert = certificate.pem(File(dir, "cert.pem"), certificate.certificate)
        val key = certificate.pem(File(dir, "key.pem"), certificate.keyPair.private)
        val tlsPort = freePort()
        ConnectorRun(
            """
            format:
              mode: json
            routing:
              mode: namespace
              type: topic
            """.trimIndent() + "\n" + destinations("test"),
            service = "  tls:\n    port: $tlsPort\n    key-store:\n      store-type: PEM\n" +
                "      store-file: $key\n      certificate-chain-files: $cert\n",
        ).use { run ->
            val trust = KeyStore.getInstance("PKCS12").apply {
                // load(null, null) creates an empty store; entries can only be set after the store
                // has been loaded.
                load(null, null)
                setCertificateEntry("server", certificate.certificate)
            }
            val context = SSLContext.getInstance("TLS").apply {
                // PKIX trust managers over the one-certificate store, so the handshake succeeds
                // only if the server presents the test certificate.
                init(null, TrustManagerFactory.getInstance("PKIX").apply { init(trust) }.trustManagers, null)
            }
            // run.message builds the same wire bytes that send would, so they can be written
            // straight to the TLS socket.
            val message = run.message("test", "a", "k1", mapOf("v" to 1L))
            val ack = context.socketFactory.createSocket("localhost", tlsPort).use { socket ->
                socket.outputStream.write(message)
                // readNBytes blocks until 30 bytes arrive, and returns fewer only if the connector
                // closes the stream first.
                DataInputStream(socket.inputStream).readNBytes(30)
            }
            assertEquals(0, ack[13].toInt())
            // The record arrived over TLS and still followed the namespace route to /test.
            assertEquals(listOf("/test"), run.paths())
        }
    }
}
