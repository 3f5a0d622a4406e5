/*
 * Pairs a gRPC client with a deadline; it may be closed once idle and past it.
 */
package com.aerospike.connect.esp.outbound.http.grpc

data class ExpiredClient(
    val grpcClient: GrpcClient,
    val expireAtNanos: Long
) {
    fun isReadyToClose(): Boolean {
        return grpcClient.pendingCount() == 0L &&
            System.nanoTime() >= expireAtNanos
    }
}
