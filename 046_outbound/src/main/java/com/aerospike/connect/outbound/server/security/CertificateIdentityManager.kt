/*
 * Authenticates peers by their X509 certificate. Every verify overload ends in the credential
 * check, which passes the certificate to a CertificateIdentityVerifier built from the allowed peer
 * names. That check returns a role-less CertificateAccount on success and null otherwise.
 */
package com.aerospike.connect.outbound.server.security

import com.aerospike.connect.tls.cert.CertificateIdentityVerifier

import io.undertow.security.idm.Account
import io.undertow.security.idm.Credential
import io.undertow.security.idm.IdentityManager
import io.undertow.security.idm.X509CertificateCredential

class CertificateIdentityManager(allowedPeerNames: Set<String>) : IdentityManager {
    private val certIdentityVerifier = CertificateIdentityVerifier(allowedPeerNames)

    /**
     * Re-verifies an existing account by rebuilding a certificate credential from its certificate,
     * and rejects other account types.
     */
    override fun verify(account: Account): Account? {
        return when (account) {
            is CertificateAccount -> verify(X509CertificateCredential(account.certificate))
            else -> null
        }
    }

    /**
     * The id is ignored, so only the certificate credential decides.
     */
    override fun verify(id: String, credential: Credential): Account? {
        return verify(credential)
    }

    override fun verify(credential: Credential): Account? {
        return when (credential) {
            is X509CertificateCredential -> {
                val certificate = credential.certificate
                if (certIdentityVerifier.verify(certificate)) {
                    CertificateAccount(certificate)
                } else {
                    null
                }
            }

            else -> null
        }
    }
}
