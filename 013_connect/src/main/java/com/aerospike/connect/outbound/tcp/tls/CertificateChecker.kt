/*
 * Rejects a client chain when its leaf certificate fails the allowed peer-name match or when any
 * certificate's serial is on the revoked list. Each rejection is recorded in the error registry
 * and then thrown as a CertificateException. A null or empty chain passes without checks, which
 * leaves the decision to the wrapped trust manager.
 */
package com.aerospike.connect.outbound.tcp.tls

import com.aerospike.connect.metrics.ErrorRegistry
import com.aerospike.connect.outbound.server.security.CertificateIdentityManager
import java.math.BigInteger
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import mu.KotlinLogging

class CertificateChecker(
    private val errorRegistry: ErrorRegistry,
    private val validPeerNames: Set<String>?,
    private val revokeCertificates: List<BigInteger>?
) {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    fun check(chain: Array<out X509Certificate>?) {
        if (chain.isNullOrEmpty()) {
            log.trace { "bypass check, certificate chain empty" }
            return
        }
        // The leaf, the peer's own certificate, comes first in the chain and is the only one
        // checked for peer name.
        val cert = chain[0]
        log.trace { "checking client cert ${toString(cert)}" }

        if (!validPeerName(cert)) {
            throwCertException("invalid client certificate peer name ${toString(cert)}")
        }

        // Checks the leaf and every issuer in chain order, and the first revoked one throws. For
        // example, with chain [serial 5, serial 9] and revoked [9], the second message names both
        // certificates.
        chain.forEach {
            if (revokedCertificate(it)) {
                // The first branch applies when the revoked certificate is the leaf itself, so
                // only the leaf is named.
                val msg = when (cert) {
                    it -> "invalid client certificate ${toString(cert)}"
                    else -> "invalid client certificate ${toString(cert)}, revoked certificate in trust chain ${toString(it)}"
                }
                throwCertException(msg)
            }
        }
    }

    private fun throwCertException(msg: String) {
        val e = CertificateException(msg)
        errorRegistry.record(e)
        throw e
    }

    private fun toString(certificate: X509Certificate): String =
        "SerialNumber:${certificate.serialNumber} Subject:${certificate.subjectDN} "

    /**
     * Matches on serial number alone, without regard to issuer.
     */
    private fun revokedCertificate(certificate: X509Certificate): Boolean =
        revokeCertificates?.contains(certificate.serialNumber) ?: false

    private fun validPeerName(certificate: X509Certificate): Boolean =
        when {
            // Unset or empty allowed names accept any leaf. Otherwise a new
            // CertificateIdentityManager built from those names decides.
            validPeerNames.isNullOrEmpty() -> true
            else -> CertificateIdentityManager(validPeerNames).verify(certificate)
        }
}
