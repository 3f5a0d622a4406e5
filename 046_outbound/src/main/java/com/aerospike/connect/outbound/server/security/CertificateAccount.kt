/*
 * Wraps a peer's X509 certificate as an Undertow account whose principal is the certificate's
 * subject and whose roles default to none.
 */
package com.aerospike.connect.outbound.server.security

import io.undertow.security.idm.Account

import java.security.Principal
import java.security.cert.X509Certificate

data class CertificateAccount(
    val certificate: X509Certificate,
    val allowedRoles: Set<String> = emptySet()
) : Account {
    override fun getRoles(): Set<String> {
        return allowedRoles
    }

    override fun getPrincipal(): Principal {
        return certificate.subjectX500Principal
    }
}
