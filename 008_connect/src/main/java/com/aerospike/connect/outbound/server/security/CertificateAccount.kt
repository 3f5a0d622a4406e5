/*
 * Undertow account backed by a client X.509 certificate: the principal is the certificate's
 * subject, and roles default to an empty set.
 */
package com.aerospike.connect.outbound.server.security

import io.undertow.security.idm.Account
import java.security.Principal
import java.security.cert.X509Certificate

data class CertificateAccount(val certificate: X509Certificate, val allowedRoles: Set<String> = setOf<String>()) : Account {
  override fun getRoles() = allowedRoles

  override fun getPrincipal(): Principal = certificate.subjectX500Principal
}
