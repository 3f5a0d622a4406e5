/*
 * Signals a routing failure; its message includes the key.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.data.Key

class RoutingException(key: Key, cause: Exception? = null) : Exception("error routing $key", cause) {
}
