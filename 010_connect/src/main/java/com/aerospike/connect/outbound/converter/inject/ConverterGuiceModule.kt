/*
 * Guice module whose configure registers a binding keyed on the generic type
 * StreamingRecordConverter<TopicOutboundRoute>.
 */
package com.aerospike.connect.outbound.converter.inject

import com.aerospike.connect.outbound.converter.StreamingRecordConverter
import com.aerospike.connect.outbound.router.TopicOutboundRoute
import com.google.inject.AbstractModule
import com.google.inject.TypeLiteral

class ConverterGuiceModule : AbstractModule() {
    override fun configure() {
        // The anonymous TypeLiteral subclass keeps the generic argument that a plain class literal
        // would erase.
        bind(object : TypeLiteral<StreamingRecordConverter<TopicOutboundRoute>>() {}) to
            StreamingRecordConverter::class.java
    }
}
