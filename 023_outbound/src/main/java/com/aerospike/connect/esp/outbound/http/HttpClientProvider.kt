/*
 * Supplies a client of type T for a given URL, suspending while it does so.
 */
package com.aerospike.connect.esp.outbound.http

interface HttpClientProvider<T> {
    suspend fun get(url: String): T
}
