/*
 * Entry point that lets picocli parse arguments and run the server, logging any exception instead
 * of rethrowing it.
 */
@file:JvmName("KafkaOutboundServerKt")

package com.aerospike.connect.kafka.outbound

import picocli.CommandLine

fun main(args: Array<String>) {
    try {
        CommandLine.call(KafkaOutboundServer(), *args)
    } catch (e: Exception) {
        KafkaOutboundServer.log.error(e) { "Server stopped unexpectedly" }
    }
}
