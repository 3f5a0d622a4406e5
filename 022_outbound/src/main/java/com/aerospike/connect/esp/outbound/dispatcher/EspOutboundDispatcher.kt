/*
 * Sends one outbound record to the dispatcher of the destination named by its route. `dispatch`
 * first checks that the route is a String and that the record metadata is `EspOutboundMetadata`,
 * then turns the record into an InputStream according to its record type. It looks up that
 * destination's Guice Injector in the injected map and takes an `EspOutboundDestinationDispatcher`
 * from it. Every type mismatch, empty payload or unknown destination ends in a plain Exception
 * before anything is sent.
 */
package com.aerospike.connect.esp.outbound.dispatcher

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.esp.outbound.parser.EspOutboundInputStream
import com.aerospike.connect.outbound.OutboundDispatcher
import com.aerospike.connect.outbound.esp.EspOutboundMetadata
import com.aerospike.connect.outbound.format.BytesOutboundRecord
import com.aerospike.connect.outbound.format.OutboundRecord
import com.aerospike.connect.outbound.parser.XdrOutboundRecord
import com.aerospike.connect.outbound.routing.OutboundRoute
import com.google.inject.Injector
import jakarta.inject.Inject
import jakarta.inject.Singleton

@Singleton
class EspOutboundDispatcher @Inject constructor(
    private val httpDestinationInjector: Map<String, Injector>,
) : OutboundDispatcher {

    companion object {
        const val PROMETHEUS_DESTINATION_REQUEST_METRIC_NAME = "destination_requests"
        const val PROMETHEUS_METRIC_DESTINATION_LABEL = "destination"
    }

    /**
     * Dispatches the record to the dispatcher of its destination.
     */
    override suspend fun dispatch(
        xdrRecordMetadataList: List<XdrRecordMetadata>,
        recordOut: OutboundRecord<*>,
        route: OutboundRoute<*>,
    ) {
        // The route must be a String because it is used as the key into the injector map below.
        val destination = route.route.let {
            if (it is String) {
                it
            } else {
                throw Exception("expected destination=${it} to be String, but is ${it.javaClass}")
            }
        }

        val recordMetadata = recordOut.metadata.let {
            if (it is EspOutboundMetadata) {
                it
            } else {
                throw Exception("unknown record metadata type ${recordOut.metadata.javaClass}")
            }
        }

        // XDR records are wrapped in `EspOutboundInputStream`, while bytes records are read
        // straight from their payload; any other record type is rejected.
        val content = when (recordOut) {
            is XdrOutboundRecord -> {
                EspOutboundInputStream(recordOut.value.inputStream())
            }

            is BytesOutboundRecord<*> -> {
                // Checking `isPresent` first turns an empty Optional into a clear error instead of
                // the exception `get()` would throw.
                if (!recordOut.payload.isPresent) {
                    throw Exception("payload is empty")
                }

                recordOut.payload.get().inputStream()
            }

            else -> {
                throw Exception("unknown record type ${recordOut.javaClass}")
            }
        }

        // A destination with no injector gives null here, and the elvis below turns it into the
        // "no dispatcher found" error.
        val metricsInjector = httpDestinationInjector[destination]
        val specificDestinationDispatcher = metricsInjector?.getInstance(EspOutboundDestinationDispatcher::class.java)
            ?: throw Exception("no dispatcher found for the destination $destination")

        // Only the key of the first metadata entry is passed on, and `first()` throws on an empty
        // list.
        specificDestinationDispatcher.dispatch(
            content, xdrRecordMetadataList.first().key, recordOut.mediaType, recordMetadata,
        )
    }
}
