/*
 * Closes an SSLContext or a Netty SslContext only if the runtime object also implements Closeable,
 * and otherwise does nothing.
 */
package com.aerospike.connect.tls.reload

import io.netty.handler.ssl.SslContext
import java.io.Closeable
import javax.net.ssl.SSLContext

internal fun SSLContext.close() {
    if (this is Closeable) {
        this.close()
    }
}

internal fun SslContext.close() {
    if (this is Closeable) {
        this.close()
    }
}
