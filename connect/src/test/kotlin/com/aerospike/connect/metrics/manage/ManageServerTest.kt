/*
 * Starts a ManageServer on a free loopback port, with an injector built from the logging, metrics,
 * serde, TLS and working-directory modules, then calls its REST routes with the JDK HTTP client.
 * The test first puts a counter value and an error into the injected registries, so the metrics,
 * errors and Prometheus routes have known content. It also checks that a logging level change
 * round-trips through the logging route. The server is stopped after each test.
 */
package com.aerospike.connect.metrics.manage

import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.logging.inject.LoggingGuiceModule
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.metrics.ErrorRegistry
import com.aerospike.connect.metrics.inject.MetricsGuiceModule
import com.aerospike.connect.metrics.manage.config.ManageServerConfig
import com.aerospike.connect.metrics.manage.server.ManageServer
import com.aerospike.connect.serde.SerdeGuiceModule
import com.aerospike.connect.testing.workingDirectoryModule
import com.aerospike.connect.tls.inject.TlsGuiceModule
import com.aerospike.connect.tls.reload.SSLContextFactory
import com.google.inject.Guice
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * The manage server started as the connectors start it, answering its routes over HTTP.
 */
class ManageServerTest {
    private val injector = Guice.createInjector(
        LoggingGuiceModule(LoggingConfig(levels = mapOf("ROOT" to "info", "manage.test" to "warn"))),
        MetricsGuiceModule(tickerIntervalSeconds = 10, clusterName = "east"),
        SerdeGuiceModule(),
        TlsGuiceModule(),
        workingDirectoryModule("."),
    )
    /**
     * The OS picks a free port, and the socket is closed at once so the server can bind it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val server = ManageServer(
        ManageServerConfig(addresses = listOf("127.0.0.1"), ports = listOf(port)),
        injector,
        injector.getInstance(SSLContextFactory::class.java),
    ).also { it.start() }
    private val http = HttpClient.newHttpClient()

    @AfterTest
    fun stop() = server.stop()

    private fun send(path: String, post: String? = null): HttpResponse<String> {
        // Every route is under /manage/rest/v1/.
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/manage/rest/v1/$path"))
            .version(HttpClient.Version.HTTP_1_1)
        // A body makes the request a text/plain POST; otherwise the builder's default GET is sent.
        if (post != null) {
            request.header("Content-Type", "text/plain").POST(HttpRequest.BodyPublishers.ofString(post))
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString())
    }

    @Test
    fun `about, logging, metrics and prometheus routes answer`() {
        val registry = injector.getInstance(AerospikeMetricRegistry::class.java)
        registry.counter("requests", prometheusMetricName = "requests_total", prometheusLabels = listOf("kind" to "write"))
            .inc(3)
        injector.getInstance(ErrorRegistry::class.java).record(IllegalStateException("disk full"))

        val about = send("")
        assertEquals(200, about.statusCode())
        assertTrue(about.body().contains("\"name\":\"aerospike-connect\""), about.body())

        // manage.test starts at warn, from the LoggingConfig given to the injector.
        assertTrue(send("logging").body().contains("\"manage.test\":\"warn\""))
        assertEquals(204, send("logging/manage.test", post = "debug").statusCode())
        assertTrue(send("logging").body().contains("\"manage.test\":\"debug\""))
        // An unknown level name is answered with 500.
        assertEquals(500, send("logging/manage.test", post = "loud").statusCode())

        val metrics = send("metrics").body()
        assertTrue(metrics.contains("\"requests\":{\"count\":3}"), metrics)
        assertTrue(metrics.contains("jvm.memory.heap.used"), metrics)

        val errors = send("metrics/errors").body()
        assertTrue(errors.contains("java.lang.IllegalStateException - disk full"), errors)
        // A second read no longer shows the error, because reporting clears the registry.
        assertFalse(send("metrics/errors").body().contains("disk full"), "errors are reset once reported")

        val prometheus = send("prometheus")
        assertTrue(prometheus.headers().firstValue("Content-Type").get().startsWith("text/plain"))
        // The cluster_name label comes from the metrics module's clusterName and follows the
        // counter's own labels. The name gains the aerospike_connect_ prefix.
        assertTrue(
            prometheus.body().contains("aerospike_connect_requests_total{kind=\"write\",cluster_name=\"east\",} 3.0"),
            prometheus.body()
        )
    }
}
