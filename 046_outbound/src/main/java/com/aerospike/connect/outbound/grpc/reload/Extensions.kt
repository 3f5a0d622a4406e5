/*
 * Closes an SslContext only when its implementation is Closeable, and otherwise does nothing.
 */
package com.aerospike.connect.outbound.grpc.reload

import io.netty.handler.ssl.SslContext

import java.io.Closeable

fun SslContext.close() {
    if (this is Closeable) {
        this.close()
    }
}
