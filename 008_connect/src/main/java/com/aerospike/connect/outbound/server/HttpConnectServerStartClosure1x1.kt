/*
 * Defines an internal no-argument lambda that always returns "started".
 */
package com.aerospike.connect.outbound.server

internal val HttpConnectServerStartClosure1x1: () -> Any? = { "started" }
