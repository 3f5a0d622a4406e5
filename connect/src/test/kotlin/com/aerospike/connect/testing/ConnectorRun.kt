package com.aerospike.connect.testing

import com.aerospike.client.Bin
import com.aerospike.client.Key
import com.aerospike.client.Value
import com.aerospike.client.command.WireMessage
import com.aerospike.connect.esp.outbound.EspOutboundConnector
import com.aerospike.server.xdr.XdrSender
import esp.receiver.EspReceiver
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

/**
 * The socket is closed before the port is returned, so the caller binds it later.
 */
fun freePort(): Int = ServerSocket(0).use { it.localPort }

/**
 * The ESP outbound connector started from its command line with a configuration file, an ESP receiver for
 * its destinations and an XDR sender for its XDR port. [service] adds to the `service` section, [config] is
 * the configuration after it; in it
 * `RECEIVER_HTTP1` and `RECEIVER_HTTP2` stand for the receiver's base URLs.
 */
class ConnectorRun(
    config: String,
    receiverStatus: Int = 200,
    protocol: String = "TCP",
    service: String = "",
) : AutoCloseable {
    val xdrPort = freePort()
    val managePort = freePort()
    val receiver = EspReceiver(0, 0, receiverStatus).apply { start() }
    private val connector = EspOutboundConnector()
    private val sender = XdrSender("127.0.0.1", xdrPort)

    init {
        val file = File(Files.createTempDirectory("connector").toFile(), "config.yml")
        // The service section comes first; [service] lines must be indented to stay inside it, and
        // [config] follows at top level.
        file.writeText(
            """
            |service:
            |  address: 127.0.0.1
            |  port: $xdrPort
            |  protocol: $protocol
            |  manage:
            |    address: 127.0.0.1
            |    port: $managePort
            |""".trimMargin() + service + "\n" + config.trimIndent()
                .replace("RECEIVER_HTTP1", "http://127.0.0.1:${receiver.http1Port()}")
                .replace("RECEIVER_HTTP2", "http://127.0.0.1:${receiver.http2Port()}")
        )
        // The connector starts during construction, so a new run is ready to take records.
        connector.start(arrayOf("-f", file.path, "-ie"))
    }

    /** Sends a write (or a delete) of the record over TCP and returns the connector's ack. */
    fun send(
        namespace: String,
        set: String?,
        key: String,
        bins: Map<String, Any?> = emptyMap(),
        delete: Boolean = false,
        lastUpdateTimeMs: Long = System.currentTimeMillis(),
    ): Int = sender.sendTcp(message(namespace, set, key, bins, delete, lastUpdateTimeMs))

    /** Posts a write of the record to the connector's HTTP server and returns the status. */
    fun post(namespace: String, set: String?, key: String, bins: Map<String, Any?>): Int =
        sender.sendHttp("http://127.0.0.1:$xdrPort/", message(namespace, set, key, bins, false, System.currentTimeMillis()))

    /** The record's XDR wire message. */
    fun message(
        namespace: String, set: String?, key: String, bins: Map<String, Any?>, delete: Boolean = false,
        lastUpdateTimeMs: Long = System.currentTimeMillis(),
    ): ByteArray = WireMessage.encode(
        Key(namespace, set, Value.get(key)), bins.map { Bin(it.key, Value.get(it.value)) }, delete, 1, 0,
        lastUpdateTimeMs,
    )

    /** The requests the receiver got, health checks (GET, or empty HTTP/2 bodies) left out. */
    fun records(): List<EspReceiver.Request> = receiver.requests().filter { it.method() != "GET" && it.body().isNotEmpty() }

    override fun close() {
        sender.close()
        connector.stop()
        receiver.stop()
    }
}
