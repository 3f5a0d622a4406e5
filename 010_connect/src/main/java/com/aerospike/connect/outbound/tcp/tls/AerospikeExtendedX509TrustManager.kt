/*
 * Wraps an extended trust manager so that client certificate chains first pass the peer-name and
 * revocation checks of a CertificateChecker, then the wrapped manager's own verification. Each of
 * the three checkClientTrusted overloads runs the checker first, so a CertificateException from it
 * ends the call before the wrapped manager is consulted. Server-side checks and accepted issuers
 * pass straight through to the wrapped manager without the extra checks.
 */
package com.aerospike.connect.outbound.tcp.tls

import com.aerospike.connect.metrics.ErrorRegistry

import java.math.BigInteger
import java.net.Socket
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedTrustManager

/**
 * Trust manager that checks client certificates:
 *
 * 1. certificate serial numbers -- revoked certificates in the chain are not trusted
 * 2. the certificate peer name must match the valid peer names
 *
 * before passing the certificate to the wrapped trust manager for standard verification.
 */
class AerospikeExtendedX509TrustManager(
    errorRegistry: ErrorRegistry,
    private val trustManager: X509ExtendedTrustManager,
    validPeerNames: Set<String>?,
    revokeCertificates: List<BigInteger>?
) : X509ExtendedTrustManager() {
    private val checker = CertificateChecker(errorRegistry, validPeerNames, revokeCertificates)

    override fun checkClientTrusted(
        chain: Array<out X509Certificate>?, authType: String?,
        socket: Socket?,
    ) {
        // The order matters: a bad peer name or revoked serial throws here, before the
        // socket-aware check runs. A null or empty chain passes the checker and is left to the
        // wrapped manager.
        checker.check(chain)
        trustManager.checkClientTrusted(chain, authType, socket)
    }

    override fun checkClientTrusted(
        chain: Array<out X509Certificate>?, authType: String?,
        engine: SSLEngine?,
    ) {
        checker.check(chain)
        trustManager.checkClientTrusted(chain, authType, engine)
    }

    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        checker.check(chain)
        trustManager.checkClientTrusted(chain, authType)
    }

    /**
     * Server chains skip the checker; only client certificates are screened.
     */
    override fun checkServerTrusted(
        chain: Array<out X509Certificate>?, authType: String?,
        socket: Socket?,
    ) {
        trustManager.checkServerTrusted(chain, authType, socket)
    }

    override fun checkServerTrusted(
        chain: Array<out X509Certificate>?, authType: String?,
        engine: SSLEngine?,
    ) {
        trustManager.checkServerTrusted(chain, authType, engine)
    }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        trustManager.checkServerTrusted(chain, authType)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return trustManager.acceptedIssuers
    }
}
