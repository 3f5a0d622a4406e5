/*
 * Holds the outbound server settings as Jackson reads them, with a default for most fields, and
 * checks them in validate(). Nothing is checked at construction, so the values can be invalid
 * until validate() runs. Derived port lists join the plain, TLS and manage ports so validate() can
 * reject clashes before it hands off to the manage and TLS configs' own checks.
 */
package com.aerospike.connect.outbound.server

import com.aerospike.connect.logging.AboutConnector
import com.aerospike.connect.metrics.manage.config.ManageServerConfig
import com.aerospike.connect.tls.config.TlsServerConfig
import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The thread defaults take the processor count when the object is built, so omitted values match
 * the machine that loads the config.
 */
data class ConnectServerConfig(
    @JsonAlias("address") val addresses: List<String> = listOf("0.0.0.0"),
    @JsonAlias("port") val ports: List<Int> = emptyList(),
    @JsonProperty("manage") val manageServer: ManageServerConfig? = null,
    val tls: TlsServerConfig? = null,
    @JsonProperty("io-threads") val ioThreads: Int = Runtime.getRuntime().availableProcessors(),
    @JsonProperty("worker-threads") val workerThreads: Int = Runtime.getRuntime().availableProcessors(),
    @JsonProperty("ack-order-threads") val numAckOrderThreads: Int = 1,
    @JsonProperty("ack-writer-threads") val numAckWriterThreads: Int = 1,
    @JsonProperty("max-concurrent-requests")
    @JsonAlias("max-concurrent-records")
    val maxConcurrentRequests: Int = DEFAULT_MAX_CONCURRENT_REQUESTS,
    @JsonProperty("http2-max-concurrent-streams") val http2MaxConcurrentStreams: Int? = null,
    @JsonProperty("enable-http2") val enableHttp2: Boolean = true,
    @JsonProperty("cluster-name") val clusterName: String = AboutConnector.name,
    val protocol: Protocol = Protocol.TCP,
    @JsonProperty("enable-tcp-xdr-ack-buffering") val enableTcpXdrAckBuffering: Boolean = true,
    @JsonProperty("socket-receive-buffer-bytes") val socketReceiveBufferBytes: Int? = null,
) {
    /**
     * Plain ports come first, then TLS ports, with duplicates kept, e.g. ports [8080] and TLS
     * ports [8443] give [8080, 8443].
     */
    val allServicePorts = ports + (tls?.ports ?: emptyList())

    // Service ports together with the manage server ports, checked for clashes in validate().
    private val allPorts = allServicePorts + (manageServer?.allPorts ?: emptyList())

    companion object {
        // 32 * 1024 gives 32768 concurrent requests when none is configured.
        private const val DEFAULT_MAX_CONCURRENT_REQUESTS = 32 * 1024
    }

    fun validate() {

        if (ioThreads <= 0) {
            throw IllegalArgumentException(
                "io-threads $ioThreads should be greater than 0"
            )
        }

        if (workerThreads <= 0) {
            throw IllegalArgumentException(
                "worker-threads $workerThreads should be greater than 0"
            )
        }

        if (numAckOrderThreads <= 0) {
            throw IllegalArgumentException(
                "ack-order-threads $numAckOrderThreads should be greater than 0"
            )
        }

        if (numAckWriterThreads <= 0) {
            throw IllegalArgumentException(
                "ack-writer-threads $numAckWriterThreads should be greater than 0"
            )
        }

        if (maxConcurrentRequests <= 0) {
            throw IllegalArgumentException(
                "max-concurrent-records $maxConcurrentRequests should be greater than 0"
            )
        }

        // At least one listener is required, and a TLS block on its own with no plain ports
        // passes.
        if (ports.isEmpty() && tls == null) {
            throw IllegalArgumentException(
                "either 'ports' or 'tls' need to be specified"
            )
        }

        // Only the plain-text ports are checked for being positive here.
        if (isClearTextEnabled) {
            val invalidPorts = ports.filter { it <= 0 }
            if (invalidPorts.isNotEmpty()) {
                throw IllegalArgumentException(
                    "invalid ports $invalidPorts - should be greater than 0"
                )
            }
        }

        // Each repeated value is reported once, e.g. [8080, 8443, 8080] groups to {8080=[8080,
        // 8080], 8443=[8443]} and yields [8080].
        val duplicatePorts = allPorts.groupBy { it }
            .filter { it.value.size > 1 }
            .map { it.key }

        if (duplicatePorts.isNotEmpty()) {
            throw IllegalArgumentException(
                "duplicate ports configured $duplicatePorts - plain text, tls " +
                        "and manage should have different ports"
            )
        }

        // Null means unset and passes, so only an explicit value of zero or less fails.
        if (socketReceiveBufferBytes != null && socketReceiveBufferBytes <= 0) {
            throw IllegalArgumentException(
                "socket-receive-buffer-bytes $socketReceiveBufferBytes should be greater than 0"
            )
        }

        // The nested checks run only after every check above has passed, so the first failure
        // above is the one thrown.
        manageServer?.validate()
        tls?.validate()
    }

    val isTlsEnabled: Boolean get() = tls != null

    /**
     * Clear text counts as enabled whenever any plain port is listed, whatever its value.
     */
    val isClearTextEnabled: Boolean get() = !ports.isEmpty()

    fun manageServerEnabled() = manageServer != null
}
