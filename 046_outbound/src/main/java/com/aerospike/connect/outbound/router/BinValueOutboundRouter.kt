package com.aerospike.connect.outbound.router

import com.aerospike.connect.data.Key
import com.aerospike.connect.handler.NoopHandler
import com.aerospike.connect.outbound.ParticleType
import com.aerospike.connect.outbound.router.transforms.RouteTransformer
import com.aerospike.connect.outbound.routing.OutboundRoute
import com.aerospike.connect.outbound.server.RequestMetadata
import jakarta.inject.Inject
import java.nio.ByteBuffer
import lombok.Generated

/**
 * This class routes the request based on the value of a single bin.
 *
 * The value is converted to string and run through the supplied transforms to give
 * the destination. Without a value the fallback policy supplies the destination.
 */
class BinValueOutboundRouter @Inject constructor(
    private val binValueRouterConfig: BinValueOutboundRoutingConfig
) : NoopHandler(), Router {

    private var transformer: RouteTransformer = RouteTransformer(binValueRouterConfig.transforms)
    private var binValue: String? = null

    override fun route(key: Key, requestMetadata: RequestMetadata): Array<OutboundRoute<*>> {
        val destination = if (binValue == null) {
            binValueRouterConfig.fallbackPolicy?.fallbackRoute()?.destination
                ?: throw RoutingException(key)
        } else transformer.apply(binValue!!)

        return arrayOf(
            InternalOutboundRoute(
                binValueRouterConfig.type,
                destination,
                binValueRouterConfig.fallbackPolicy,
                binValueRouterConfig.extraProps
            )
        )
    }

    override fun blobBin(name: String, type: ParticleType, value: ByteBuffer) {
        if (name == binValueRouterConfig.bin) {
            binValue = String(value.array())
        }
    }

    override fun doubleBin(name: String, value: Double) {
        if (name == binValueRouterConfig.bin) {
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

    @Generated
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BinValueOutboundRouter) return false
        if (binValueRouterConfig != other.binValueRouterConfig) return false
        if (transformer != other.transformer) return false
        return binValue == other.binValue
    }

    @Generated
    override fun hashCode(): Int {
        var result = binValueRouterConfig.hashCode()
        result = 31 * result + transformer.hashCode()
        result = 31 * result + (binValue?.hashCode() ?: 0)
        return result
    }
}
