/*
 * Handle for a reserved access; markComplete releases that reservation.
 */
package com.aerospike.connect.outbound.ratelimiter

interface ResourceAccessContext {
    fun markComplete()
}
