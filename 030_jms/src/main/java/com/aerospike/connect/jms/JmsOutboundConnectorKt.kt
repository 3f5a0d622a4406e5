@file:JvmName("JmsOutboundConnectorKt")

package com.aerospike.connect.jms

/**
 * Main method for the Aerospike JMS connector.
 */
fun main(args: Array<String>) {
    // All command-line arguments are passed to start unchanged.
    JmsOutboundConnector().start(args)
}
