package com.aerospike.connect.tls.pem

import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * Log message for a PEM entry that is skipped because it is not an [X509Certificate].
 *
 * @property pemObjectIndex The index of the PEM entry being parsed.
 * @property pemFile The PEM file being parsed.
 */
internal class BouncyCastlePemParserParseX509CertificatesClosure2(
    private val pemObjectIndex: AtomicReference<Int?>,
    private val pemFile: File
) : () -> Any? {
    override fun invoke(): Any {
        // The shared index is read at invocation, so the message reflects the entry being examined
        // when logged.
        return "Skipping PEM entry=${pemObjectIndex.get()} in ${pemFile.name}, not a X.509 Certificate"
    }
}
