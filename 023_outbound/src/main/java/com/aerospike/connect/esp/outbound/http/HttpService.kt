/*
 * Declares suspending HTTP calls, one per verb. Each takes a URL, a timeout, the status codes that
 * count as success and headers as name-value pairs; PATCH, PUT and POST also take a body stream.
 */
package com.aerospike.connect.esp.outbound.http

import java.io.InputStream

interface HttpService {
    /**
     * None of these calls returns a value, so no response body is handed back to the caller.
     */
    suspend fun get(
        url: String,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>
    )

    suspend fun head(
        url: String,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>
    )

    suspend fun patch(
        url: String,
        inputStream: InputStream,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>
    )

    suspend fun put(
        url: String,
        inputStream: InputStream,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>
    )

    suspend fun post(
        url: String,
        inputStream: InputStream,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>
    )

    suspend fun delete(
        url: String,
        timeout: Long,
        successStatusCodes: Set<Int>,
        headers: Array<Pair<String, String>>
    )
}
