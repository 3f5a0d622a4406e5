/*
 * Builds an SSLContext whose work is delegated to a DynamicSSLContextSpi, reusing the given
 * context's provider and protocol so it reports the same identity.
 */
package com.aerospike.connect.tls.reload

import com.aerospike.connect.tls.TlsContextLoader
import com.aerospike.connect.tls.config.TlsConfig
import javax.net.ssl.SSLContext

class DynamicSSLContext(
    tlsConfig: TlsConfig,
    sslContext: SSLContext, // used for delegating constructor params of provider and protocol.
    tlsContextLoader: TlsContextLoader,
    isClientContext: Boolean,
) : SSLContext(
    DynamicSSLContextSpi(
        tlsConfig = tlsConfig,
        sslContext = sslContext,
        tlsContextLoader = tlsContextLoader,
        isClientContext = isClientContext,
    ),
    sslContext.provider,
    sslContext.protocol,
)
