/*
 * Defines an internal no-argument lambda that always returns "stopped".
 */
package com.aerospike.connect.outbound.server

internal val HttpConnectServerStopClosure1x1: () -> Any? = { "stopped" }
