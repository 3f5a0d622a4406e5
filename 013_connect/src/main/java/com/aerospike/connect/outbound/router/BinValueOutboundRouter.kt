/*
 * Picks an outbound topic route from the value of one configured bin of the record. The bin
 * callbacks inherited from NoopHandler store the matching bin's value as text in binValue. Later,
 * route runs that text through the configured transforms. If no matching bin was seen, the
 * destination comes from the fallback policy instead.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.ParticleType
import com.aerospike.connect.handler.NoopHandler
import com.aerospike.connect.outbound.router.transforms.RouteTransformer
import com.aerospike.connect.outbound.server.RequestMetadata
import java.nio.ByteBuffer
import javax.inject.Inject

/**
 * Routes records by the value of the configured bin.
 */
class BinValueOutboundRouter @Inject constructor(
    private val binValueRouterConfig: BinValueOutboundRoutingConfig,
) : NoopHandler(), TopicOutboundRouter {
    private var transformer: RouteTransformer = RouteTransformer(binValueRouterConfig.transforms)
    /**
     * Holds the configured bin's value as text; it stays null until a bin callback sees a bin
     * whose name equals the configured one.
     */
    private var binValue: String? = null

    override fun route(key: Key, requestMetadata: RequestMetadata): TopicOutboundRoute {
        // A null binValue skips the transformer entirely; the route type and fallback policy are
        // attached either way.
        val destination = binValue?.let {
            transformer.apply(it)
        } ?: binValueRouterConfig.fallbackPolicy.fallbackRoute().destination

        return TopicOutboundRoute(
            binValueRouterConfig.type,
            destination,
            binValueRouterConfig.fallbackPolicy
        )
    }

    override fun blobBin(name: String, type: ParticleType, value: ByteBuffer) {
        if (name == binValueRouterConfig.bin) {
            // Decodes the buffer's whole backing array, not just its remaining bytes, into a
            // String.
            binValue = String(value.array())
        }
    }

    override fun doubleBin(name: String, value: Double) {
        if (name == binValueRouterConfig.bin) {
            // Numbers route by their Kotlin string form, so 12 gives "12" and 1.5 gives "1.5".
            binValue = value.toString()
        }
    }

    override fun integerBin(name: String, value: Long) {
        if (name == binValueRouterConfig.bin) {
            binValue = value.toString()
        }
    }

    override fun stringBin(name: String, value: String) {
        if (name == binValueRouterConfig.bin) {
            binValue = value
        }
    }

    /**
     * Equality also compares binValue, so routers with equal configs differ once only one has seen
     * the bin.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BinValueOutboundRouter) return false

        if (binValueRouterConfig != other.binValueRouterConfig) return false
        if (transformer != other.transformer) return false
        if (binValue != other.binValue) return false

        return true
    }

    override fun hashCode(): Int {
        var result = binValueRouterConfig.hashCode()
        result = 31 * result + transformer.hashCode()
        result = 31 * result + (binValue?.hashCode() ?: 0)
        return result
    }
}
