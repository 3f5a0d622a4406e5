package com.aerospike.connect.tls.cert

import com.aerospike.connect.metrics.ErrorRegistry
import java.math.BigInteger
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import mu.KotlinLogging

/**
 * Verifies the certificate chain against the revoked certificates and peer names.
 */
class CertificateVerifier(
    private val errorRegistry: ErrorRegistry,
    private val validPeerNames: Set<String>?,
    private val revokeCertificates: List<BigInteger>?
) {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    /**
     * Checks the leaf's peer name, then every chain entry's serial against the revoked list. The
     * first failure is recorded and thrown.
     */
    fun verify(chain: Array<X509Certificate>?) {
        // A null or empty chain passes here; the trust decision is left to the wrapped manager.
        if (chain == null || chain.isEmpty()) {
            log.trace { "bypass check, certificate chain empty" }
            return
        }
        val cert = chain[0]
        log.trace { "checking client cert ${toString(cert)}" }

        if (!validPeerName(cert)) {
            throwCertException("invalid client certificate peer name ${toString(cert)}")
        }

        for (element in chain) {
            if (revokedCertificate(element)) {
                var msg = "invalid client certificate ${toString(cert)}"
                // A revoked issuer is reported against the leaf, and the revoked entry is named as
                // well.
                if (cert != element) {
                    msg += ", revoked certificate in trust chain ${toString(element)}"
                }
                throwCertException(msg)
            }
        }
    }

    /**
     * Throws a certificate exception with the given message.
     *
     * @param msg The message to include in the exception.
     * @throws CertificateException The certificate exception.
     */

    private fun throwCertException(msg: String) {
        val exception = CertificateException(msg)
        // Recorded before throwing so the registry sees every rejection.
        errorRegistry.record(exception)
        throw exception
    }

    /**
     * Returns a string representation of the certificate.
     *
     * @param certificate The certificate to represent.
     * @return The string representation of the certificate.
     */

    private fun toString(certificate: X509Certificate): String {
        return "SerialNumber:${certificate.serialNumber} Subject:${certificate.subjectDN} "
    }

    /**
     * Checks if the certificate is revoked.
     *
     * @param certificate The certificate to check.
     * @return True if the certificate is revoked, false otherwise.
     */

    private fun revokedCertificate(certificate: X509Certificate): Boolean {
        // Compares serial numbers only, not issuers. A null list means nothing is revoked.
        return revokeCertificates?.contains(certificate.serialNumber) ?: false

    }

    /**
     * Checks if the certificate's peer name is valid.
     *
     * @param certificate The certificate to check.
     * @return True if the certificate's peer name is valid, false otherwise.
     */
    private fun validPeerName(certificate: X509Certificate): Boolean {
        // If no valid peer names are configured, fall back to standard platform verification.
        if (validPeerNames == null || validPeerNames.isEmpty()) {
            // A null or empty set skips the name check entirely.
            return true
        }
        // A new identity verifier is built on every call.
        return CertificateIdentityVerifier(validPeerNames).verify(certificate)
    }
}
