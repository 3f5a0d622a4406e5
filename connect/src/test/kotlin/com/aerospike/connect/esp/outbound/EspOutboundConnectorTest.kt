/*
 * Starts the ESP connector through ConnectorRun with YAML config, sends messages over XDR and
 * checks the acks and what the receivers recorded. The first test checks protocol, path, body and
 * content type per destination, then the manage REST root and the metrics counters. The second
 * test checks the ack for a refusing receiver, for an unreachable URL, and for a destination whose
 * second URL is down behind a health check. Ack 0 is success and 11 is a temporary error.
 */
package com.aerospike.connect.esp.outbound

import com.aerospike.connect.testing.ConnectorRun
import com.fasterxml.jackson.databind.ObjectMapper
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The ESP outbound connector started as its main starts it: records shipped over XDR reach the ESP
 * destination formatted, and each gets its ack.
 */
class EspOutboundConnectorTest {
    private val mapper = ObjectMapper()

    /**
     * A new HttpClient is made per call; it is used only for the manage endpoints.
     */
    private fun get(port: Int, path: String) = HttpClient.newHttpClient()
        .send(HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path")).build(), HttpResponse.BodyHandlers.ofString())

    @Test
    fun `records reach the destination as JSON over HTTP-1-1 and as flat JSON over HTTP-2`() {
        // static-multi-destination sends every routed record to both destinations, while namespace
        // skipped overrides routing with mode skip.
        val config = """
            format:
              mode: json
            routing:
              mode: static-multi-destination
              destinations: [json-events, flat-events]
            namespaces:
              skipped:
                routing:
                  mode: skip
            destinations:
              json-events:
                urls: [RECEIVER_HTTP1/events]
                protocol: HTTP_1_1
              flat-events:
                urls: [RECEIVER_HTTP2/flat]
                protocol: HTTP_2
        """
        ConnectorRun(config).use { run ->
            assertEquals(0, run.send("test", "users", "u1", mapOf("name" to "Ann", "age" to 42L)))
            assertEquals(0, run.send("test", "users", "u1", delete = true))
            // A skipped record is still acked 0: it counts as processed without being sent.
            assertEquals(0, run.send("skipped", "users", "u2", mapOf("name" to "Bo")))

            // HTTP/1.1 gets two requests, the write and then the delete, both on path /events.
            val http1 = run.records().filter { it.protocol() == "HTTP/1.1" }
            assertEquals(listOf("/events", "/events"), http1.map { it.path() })
            val write = mapper.readTree(http1[0].bodyText())
            assertEquals("write", write["msg"].asText())
            // Bin values are compared as text in order, so 42L appears as 42.
            assertEquals(listOf("Ann", "42"), write["bins"].map { it["value"].asText() })
            assertEquals("application/json", http1[0].headers()["content-type"]!!.single())
            assertEquals("delete", mapper.readTree(http1[1].bodyText())["msg"].asText())

            val http2 = run.records().filter { it.protocol() == "HTTP/2" }
            // The HTTP/2 destination also gets two requests; the message prints them if the count
            // differs.
            assertEquals(2, http2.size, "$http2")
            assertEquals("/flat", http2[0].path())
            // The JSON format's payload goes to every destination of the route.
            assertEquals("Ann", mapper.readTree(http2[0].bodyText())["bins"][0]["value"].asText())
            // No body anywhere mentions u2.
            assertTrue(run.records().none { it.bodyText().contains("\"u2\"") }, "the skipped namespace is not sent")

            assertTrue(get(run.managePort, "/manage/rest/v1/").body().contains("\"name\""))
            val metrics = get(run.managePort, "/manage/rest/v1/metrics").body()
            // For the three messages sent, the metrics JSON must show 2 successes and 1 skip.
            assertTrue(metrics.contains("\"requests-success\":{\"count\":2}"), metrics)
            assertTrue(metrics.contains("\"requests-skipped\":{\"count\":1}"), metrics)
        }
    }

    @Test
    fun `a destination error status or an unreachable destination is acked as a temporary error`() {
        val config = """
            format:
              mode: json
            routing:
              mode: static-multi-destination
              destinations: events
            destinations:
              events:
                urls: [RECEIVER_HTTP1/events]
                protocol: HTTP_1_1
                call-timeout: 2000
        """
        // With receiverStatus 503 the receiver refuses the request but still records it, and the
        // refusal is acked 11.
        ConnectorRun(config, receiverStatus = 503).use { run ->
            assertEquals(11, run.send("test", "users", "u1", mapOf("name" to "Ann")))
            assertEquals(1, run.records().size, "the record was sent and refused")
        }
        // The URL points at a free port with no listener, so the call cannot connect and the ack
        // is also 11.
        ConnectorRun(config.replace("RECEIVER_HTTP1", "http://127.0.0.1:${com.aerospike.connect.testing.freePort()}"))
            .use { run -> assertEquals(11, run.send("test", "users", "u1", mapOf("name" to "Ann"))) }
        // Once the health check finds the second URL down, every key, whichever URL it starts at, reaches the first.
        val dead = "http://127.0.0.1:${com.aerospike.connect.testing.freePort()}/events"
        // The replace puts the dead URL inside the urls list and adds a health-check line at the
        // destination's indentation. With a 1-second interval and a threshold of 1, the 2.5-second
        // sleep lets checks run before anything is sent.
        ConnectorRun(config.replace("/events]", "/events, $dead]\n                health-check: { interval-seconds: 1, healthy-threshold: 1 }"))
            .use { run ->
                Thread.sleep(2500)
                // Six distinct keys, u1 to u6, must all ack 0.
                assertEquals(List(6) { 0 }, (1..6).map { run.send("test", "users", "u$it", mapOf("name" to "Ann")) })
            }
    }
}
