/*
 * Exception whose message is the status code, a dash, and at most the first 200 characters of the
 * message.
 */
package com.aerospike.connect.esp.outbound

class ServerException(code: Int, message: String) : Exception(
    "$code - ${message.take(200)}"
)
