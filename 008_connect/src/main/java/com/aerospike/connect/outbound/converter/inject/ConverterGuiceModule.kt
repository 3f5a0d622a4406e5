/*
 * Declares optional Guice bindings for the two Kafka Avro record generator factory types, so
 * another module may supply an implementation and injection points can see each one as absent.
 */
package com.aerospike.connect.outbound.converter.inject

import com.aerospike.connect.outbound.parser.KafkaAvroBatchOutboundRecordGeneratorFactory
import com.aerospike.connect.outbound.parser.KafkaAvroOutboundRecordGeneratorFactory
import com.google.inject.AbstractModule
import com.google.inject.multibindings.OptionalBinder

class ConverterGuiceModule : AbstractModule() {
    override fun configure() {
        OptionalBinder.newOptionalBinder(binder(), KafkaAvroOutboundRecordGeneratorFactory::class.java)
        OptionalBinder.newOptionalBinder(binder(), KafkaAvroBatchOutboundRecordGeneratorFactory::class.java)
    }
}
