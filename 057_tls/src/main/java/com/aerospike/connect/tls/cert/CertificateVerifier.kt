/*
 * Checks a client certificate chain: the leaf must match a configured peer name, and no entry may
 * carry a serial number on the revocation list. Each failure is recorded in the ErrorRegistry and
 * then thrown as a CertificateException, and the name check runs before the revocation scan.
 */
package com.aerospike.connect.tls.cert

import com.aerospike.connect.logging.KLogger
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.metrics.ErrorRegistry
import java.math.BigInteger
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

/**
 * Class to verify if certificate host name or ip address in allowed list of identities and not revoked.
 */
class CertificateVerifier(
    private val errorRegistry: ErrorRegistry,
    private val validPeerNames: Set<String>?,
    private val revokeCertificates: List<BigInteger>?,
) {
    /**
     * Check client certificate not revoked and allowed peer name.
     */
    fun verify(chain: Array<X509Certificate>?) {
        // A null or empty chain returns without any check; rejecting it is left to whatever runs
        // after verify.
        if (chain == null || chain.isEmpty()) {
            log.trace { "bypass check, certificate chain empty" }
            return
        }
        // Only the first entry, the leaf, is name-checked; the loop below checks every entry, leaf
        // included, for revocation.
        val cert = chain[0]
        log.trace { "checking client cert ${toString(cert)}" }
        if (!validPeerName(cert)) {
            throwCertException("invalid client certificate peer name ${toString(cert)}")
        }
        for (certificate in chain) {
            if (revokedCertificate(certificate)) {
                val msg = if (cert == certificate) {
                    "invalid client certificate ${toString(cert)}"
                } else {
                    "invalid client certificate ${toString(cert)}, revoked certificate in trust chain ${toString(certificate)}"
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

    private fun toString(certificate: X509Certificate): String {
        return "SerialNumber:${certificate.serialNumber} Subject:${certificate.subjectX500Principal} "
    }

    /**
     * Return true if certificate revoked.
     */
    private fun revokedCertificate(certificate: X509Certificate): Boolean {
        // This matches on serial number alone, so certificates from different issuers that share a
        // listed serial are all treated as revoked.
        return revokeCertificates?.contains(certificate.serialNumber) ?: false
    }

    /**
     * Return true if certificate peer name allowed.
     */
    private fun validPeerName(certificate: X509Certificate): Boolean {
        // A null or empty set accepts any peer name; otherwise a new CertificateIdentityVerifier
        // is built on every call.
        if (validPeerNames == null || validPeerNames.isEmpty()) {
            return true
        }
        return CertificateIdentityVerifier(validPeerNames).verify(certificate)
    }

    companion object {
        private val log: KLogger = KotlinLogging.logger {}
    }
}
