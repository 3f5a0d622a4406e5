/*
 * Wraps an X509ExtendedTrustManager so that each of the three client-chain checks first hands the
 * chain to a CertificateVerifier built from the error registry, the valid peer names and the
 * revoked serial numbers, and then to the wrapped manager. Server-chain checks and the accepted
 * issuers pass straight through to the wrapped manager unchanged. The verifier is built once per
 * instance, so all client checks share it.
 */
package com.aerospike.connect.tls.cert

import com.aerospike.connect.metrics.ErrorRegistry
import java.math.BigInteger
import java.net.Socket
import java.security.cert.X509Certificate
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedTrustManager

/**
 * A wrapper class to X509ExtendedTrustManager which also verifies client
 * certificate chains against the valid peer names and revoked certificates.
 */
class AerospikeExtendedX509TrustManager(
        errorRegistry: ErrorRegistry,
        private val trustManager: X509ExtendedTrustManager,
        validPeerNames: Set<String>?,
        revokeCertificates: List<BigInteger>?,
) : X509ExtendedTrustManager() {
    private val verifier = CertificateVerifier(
            errorRegistry,
            validPeerNames,
            revokeCertificates
    )

    /**
     * The verifier runs before the wrapped check, so if it throws, the wrapped manager is never
     * consulted for that chain; the socket and engine overloads below keep the same order.
     */
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) {
        verifier.verify(chain)
        trustManager.checkClientTrusted(chain, authType, socket)
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) {
        verifier.verify(chain)
        trustManager.checkClientTrusted(chain, authType, engine)
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        verifier.verify(chain)
        trustManager.checkClientTrusted(chain, authType)
    }

    /**
     * Server chains skip the verifier entirely; only the wrapped manager's own rules decide
     * whether they are trusted.
     */
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) {
        trustManager.checkServerTrusted(chain, authType, socket)
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) {
        trustManager.checkServerTrusted(chain, authType, engine)
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        trustManager.checkServerTrusted(chain, authType)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return trustManager.acceptedIssuers
    }
}
