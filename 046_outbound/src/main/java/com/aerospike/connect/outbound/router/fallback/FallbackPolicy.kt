/*
 * Supplies a fallback result, or throws SkipRecordException to skip the record.
 */
package com.aerospike.connect.outbound.router.fallback

import com.aerospike.connect.outbound.router.SkipRecordException

interface FallbackPolicy<R> {
  @Throws(SkipRecordException::class, Exception::class)
  fun fallbackRoute() : R
}
