/*
 * Fixes the generic Router to produce TopicOutboundRoute values.
 */
package com.aerospike.connect.outbound.router

interface TopicOutboundRouter : Router<TopicOutboundRoute>
