/*
 * Closes a context only when it is a DynamicContext; otherwise does nothing.
 */
package com.aerospike.connect.tls.reload

import io.netty.handler.ssl.SslContext
import javax.net.ssl.SSLContext

fun SSLContext.close() {
    if (this is DynamicContext<*>) close()
}

fun SslContext.close() {
    if (this is DynamicContext<*>) close()
}
