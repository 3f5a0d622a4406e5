/*
 * Names the gRPC Context slot holding each call's mutable result code.
 */
package com.aerospike.connect.outbound.grpc.server

import io.grpc.Context
import java.util.concurrent.atomic.AtomicInteger

object Constants {
    val xdrResultCodeKey: Context.Key<AtomicInteger> =
        Context.key("asXdrResultCode")
}
