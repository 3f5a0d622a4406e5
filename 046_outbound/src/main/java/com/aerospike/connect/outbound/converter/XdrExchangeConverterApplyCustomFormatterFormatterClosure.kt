/*
 * Subclassing TypeLiteral keeps the full type Formatter<OutboundMetadata>, which erasure would
 * lose, for Guice bindings or lookups.
 */
package com.aerospike.connect.outbound.converter

import com.aerospike.connect.outbound.format.Formatter
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.google.inject.TypeLiteral

class XdrExchangeConverterApplyCustomFormatterFormatterClosure internal constructor() :
    TypeLiteral<Formatter<OutboundMetadata>>()
