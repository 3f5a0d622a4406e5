/*
 * Screens a client certificate chain by peer name and revoked serial numbers, throwing a
 * CertificateException that is also recorded in the error registry. check takes the certificate at
 * index 0 for the peer-name test, then compares every element of the chain against the revocation
 * list.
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
    fun check(chain: Array<out X509Certificate>?) {
        // Returns without throwing, so any rejection of a missing chain must come from the trust
        // manager called afterwards.
        if (chain.isNullOrEmpty()) {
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
                // If the leaf itself is revoked, the message names only the leaf. If, say, the
                // certificate at index 1 is revoked, the message names both the leaf and that
                // certificate.
                val msg = if (cert == element) {
                    "invalid client certificate ${toString(cert)}"
                } else {
                    "invalid client certificate ${toString(cert)}, " +
                        "revoked certificate in trust chain ${toString(element)}"
                }
                throwCertException(msg)
            }
        }
    }

    private fun throwCertException(msg: String): Nothing {
        val e = CertificateException(msg)
        errorRegistry.record(e)
        throw e
    }

    private fun toString(certificate: X509Certificate): String {
        return "SerialNumber:" +
            "${certificate.serialNumber} " +
            "Subject:${certificate.subjectDN} "
    }

    private fun revokedCertificate(certificate: X509Certificate): Boolean {
        // A null revocation list means that no serial is revoked.
        return revokeCertificates?.contains(certificate.serialNumber) ?: false
    }

    private fun validPeerName(certificate: X509Certificate): Boolean {
        // With no configured peer names, any name is accepted. Otherwise a new identity manager is
        // built on each call.
        if (validPeerNames.isNullOrEmpty()) {
            return true
        }

        val manager = CertificateIdentityManager(validPeerNames)

        return manager.verify(certificate)
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
