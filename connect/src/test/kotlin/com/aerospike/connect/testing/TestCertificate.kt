/*
 * Generates a 2048-bit RSA key pair and a self-signed certificate for localhost at construction,
 * and writes either one as PEM for tests that need files. Issuer and subject are the same name and
 * the certificate is signed with its own private key, so a peer trusts it only by holding this
 * exact certificate.
 */
package com.aerospike.connect.testing

import java.io.File
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/** A self-signed certificate for "localhost", with its key pair. */
class TestCertificate {
    val keyPair: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    /**
     * Valid from one minute ago (60,000 ms) to one day ahead (86,400,000 ms), so small clock
     * differences do not fail validation. The DNS subjectAlternativeName localhost is what a
     * hostname check against localhost matches.
     */
    val certificate: X509Certificate = JcaX509CertificateConverter().getCertificate(
        JcaX509v3CertificateBuilder(
            X500Name("CN=localhost"), BigInteger.valueOf(42), Date(System.currentTimeMillis() - 60_000),
            Date(System.currentTimeMillis() + 86_400_000), X500Name("CN=localhost"), keyPair.public
        ).addExtension(
            Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.dNSName, "localhost"))
        ).build(JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private))
    )

    /** Writes [obj] (the certificate or the private key) as a PEM file. */
    fun pem(file: File, obj: Any): File = file.also { JcaPEMWriter(it.writer()).use { w -> w.writeObject(obj) } }
}
