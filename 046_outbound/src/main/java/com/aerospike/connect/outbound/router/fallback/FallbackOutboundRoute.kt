/*
 * Lets a route expose an optional policy that supplies a fallback route.
 */
package com.aerospike.connect.outbound.router.fallback

import com.aerospike.connect.outbound.routing.OutboundRoute

interface FallbackOutboundRoute<R> {
  val routeFallbackPolicy: FallbackPolicy<out OutboundRoute<R>>?
}
