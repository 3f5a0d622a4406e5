/*
 * Config for skip mode; with the interface defaults, validate always passes.
 */
package com.aerospike.connect.outbound.router

class SkipOutboundRoutingConfig : RoutingConfig
