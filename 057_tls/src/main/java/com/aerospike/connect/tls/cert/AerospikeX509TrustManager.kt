/*
 * Does the same wrapping for the plain X509TrustManager interface: client chains go through
 * CertificateVerifier and then the delegate, while server checks and accepted issuers go straight
 * to the delegate.
 */
package com.aerospike.connect.tls.cert

import com.aerospike.connect.metrics.ErrorRegistry
import java.math.BigInteger
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * X509TrustManager wrapper to verify certificate peer names and revoked certificates.
 */
open class AerospikeX509TrustManager(
    errorRegistry: ErrorRegistry,
    private val delegate: X509TrustManager,
    validPeerNames: Set<String>?,
    revokeCertificates: List<BigInteger>?
) : X509TrustManager {
    private val verifier = CertificateVerifier(errorRegistry, validPeerNames, revokeCertificates)

    override fun checkClientTrusted(
        chain: Array<X509Certificate>?,
        authType: String?
    ) {
        // This runs before the delegate, so a listed serial number or an unmatched peer name
        // rejects the chain even when the delegate would trust it.
        verifier.verify(chain)
        delegate.checkClientTrusted(chain, authType)
    }

    override fun checkServerTrusted(
        chain: Array<X509Certificate>?,
        authType: String?
    ) {
        delegate.checkServerTrusted(chain, authType)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return delegate.acceptedIssuers
    }
}
