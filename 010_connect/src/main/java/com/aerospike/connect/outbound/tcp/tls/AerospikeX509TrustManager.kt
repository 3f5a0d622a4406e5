package com.aerospike.connect.outbound.tcp.tls

import com.aerospike.connect.metrics.ErrorRegistry

import java.math.BigInteger
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

/**
 * Trust manager that checks client certificates:
 *
 * 1. certificate serial numbers -- revoked certificates in the chain are not trusted
 * 2. the certificate peer name must match the valid peer names
 *
 * before passing the certificate to the delegate for standard verification.
 */
@Suppress("RedundantThrows")
open class AerospikeX509TrustManager(
    errorRegistry: ErrorRegistry,
    private val delegate: X509TrustManager,
    validPeerNames: Set<String>?,
    revokeCertificates: List<BigInteger>?
) : X509TrustManager {
    private val checker: CertificateChecker =
        CertificateChecker(errorRegistry, validPeerNames, revokeCertificates)

    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // The checker runs before the delegate, so a revoked serial or a disallowed peer name
        // fails with the checker's recorded exception.
        checker.check(chain)
        delegate.checkClientTrusted(chain, authType)
    }

    /**
     * Server chains are not checked for revocation or peer name.
     */
    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        delegate.checkServerTrusted(chain, authType)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return delegate.acceptedIssuers
    }
}
