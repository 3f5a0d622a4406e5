/*
 * Marker interface for outbound records; it declares no members.
 */
package com.aerospike.connect.outbound.parser

interface OutboundRecord
