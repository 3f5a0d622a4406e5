/*
 * Wraps a plain X509TrustManager in the same way as the extended variant, for managers without
 * socket or engine overloads. A client chain runs through CertificateChecker before the delegate
 * checks it.
 */
package com.aerospike.connect.outbound.tcp.tls

import com.aerospike.connect.metrics.ErrorRegistry
import java.math.BigInteger
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

open class AerospikeX509TrustManager(
    errorRegistry: ErrorRegistry,
    private val delegate: X509TrustManager,
    validPeerNames: Set<String>?,
    revokeCertificates: List<BigInteger>?
) : X509TrustManager {
    private val checker = CertificateChecker(errorRegistry, validPeerNames, revokeCertificates)

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        checker.check(chain)
        delegate.checkClientTrusted(chain, authType)
    }

    /**
     * No name or revocation check applies to server chains.
     */
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        delegate.checkServerTrusted(chain, authType)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers
}
