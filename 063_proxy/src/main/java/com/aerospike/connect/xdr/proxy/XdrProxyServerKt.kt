/*
 * Runs the picocli command; on an exception it logs it, waits one second and exits with status 1.
 */
@file:JvmName("XdrProxyServerKt")

package com.aerospike.connect.xdr.proxy

import picocli.CommandLine
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    try {
        CommandLine.call(XdrProxyServer(), *args)
    } catch (e: Exception) {
        XdrProxyServer.log.error(e) { "Server stopped unexpectedly" }
        Thread.sleep(1000)
        exitProcess(1)
    }
}
