package com.aerospike.connect.outbound.converter.inject

import com.aerospike.connect.outbound.converter.WrappingOutboundParser
import com.google.inject.AbstractModule
import com.google.inject.multibindings.OptionalBinder

/**
 * Binds WrappingOutboundParser optionally, so Optional<WrappingOutboundParser> resolves to empty
 * unless another module sets a binding.
 */
class ConverterGuiceModule : AbstractModule() {

    override fun configure() {

        //
        // all bindings defined here should be optional bindings (use OptionalBinder)
        //

        OptionalBinder.newOptionalBinder(binder(), WrappingOutboundParser::class.java)
    }
}
