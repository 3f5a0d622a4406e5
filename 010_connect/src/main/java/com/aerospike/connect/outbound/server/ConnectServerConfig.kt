/*
 * Holds the server settings that Jackson reads from hyphenated keys, with worker and I/O threads
 * defaulting to the processor count and a record cap of 32768. validate() must be called after
 * construction to reject bad values. It throws a plain Exception at the first failing check, then
 * validates the manage and TLS sub-configurations. The enabled checks only report which optional
 * sections are present.
 */
package com.aerospike.connect.outbound.server

import com.aerospike.connect.tls.config.TlsServerConfig
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * @property address the server address
 * @property port the port to listen on for clear text connections
 * @property manageServer the manage server configuration
 * @property tls the tls configuration
 * @property ioThreads the number of I/O threads, defaults to the number of available processors.
 */
data class ConnectServerConfig constructor(

    val address: String = "0.0.0.0",
    val port: Int? = null,
    @JsonProperty("manage") val manageServer: ManageServerConfig? = null,
    val tls: TlsServerConfig? = null,
    @JsonProperty("io-threads") val ioThreads: Int = Runtime.getRuntime().availableProcessors(),
    @JsonProperty("worker-threads") val workerThreads: Int = Runtime.getRuntime().availableProcessors(),
    @JsonProperty("ack-order-threads") val numAckOrderThreads: Int = 1,
    @JsonProperty("ack-writer-threads") val numAckWriterThreads: Int = 1,
    @JsonProperty("max-concurrent-records") val maxConcurrentRecords: Int = 32768,
    @JsonProperty("http2-max-concurrent-streams") val http2MaxConcurrentStreams: Int? = null,
    @JsonProperty("enable-http2") val enableHttp2: Boolean = true

) {

    fun validate() {
        // Each count and limit must be at least 1; a zero or negative value stops validation at
        // its own check.
        if (ioThreads <= 0) {
            throw Exception("io-threads $ioThreads should be greater than 0")
        }
        if (workerThreads <= 0) {
            throw Exception("worker-threads $workerThreads should be greater than 0")
        }
        if (numAckOrderThreads <= 0) {
            throw Exception("ack-order-threads $numAckOrderThreads should be greater than 0")
        }
        if (numAckWriterThreads <= 0) {
            throw Exception("ack-writer-threads $numAckWriterThreads should be greater than 0")
        }
        if (maxConcurrentRecords <= 0) {
            throw Exception("max-concurrent-records $maxConcurrentRecords should be greater than 0")
        }
        // At least one listener is required: with both port and tls null, nothing could be served.
        if (this.port == null && this.tls == null) {
            throw Exception("either 'port' or 'tls' need to be specified")
        }
        if (isClearTextEnabled()) {
            // isClearTextEnabled is true only when port is non-null, so the !! cannot throw here;
            // a port of 0 or below is rejected.
            if (this.port!! <= 0) {
                throw Exception("port should be greater than 0")
            }
        }
        if (this.port != null) {
            // With tls null, tls?.port is null and never equals a set port; port 8443 with a tls
            // port of 8443 throws.
            if (this.port == tls?.port) {
                throw Exception("plain text and tls configured with the same port ${this.port}")
            }
        }
        // Nested sections are checked last and skipped when absent.
        manageServer?.validate()
        tls?.validate()
    }

    fun isTlsEnabled() = tls != null
    fun isClearTextEnabled() = port != null
    fun manageServerEnabled() = manageServer != null
}
