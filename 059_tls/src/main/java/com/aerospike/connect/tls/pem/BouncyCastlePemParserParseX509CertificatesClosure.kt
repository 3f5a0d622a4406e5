package com.aerospike.connect.tls.pem

import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * Message for [X509Certificate] being used.
 *
 * @property pemObjectIndex The index of the PEM entry being parsed.
 * @property pemFile The PEM file being parsed.
 */
internal class BouncyCastlePemParserParseX509CertificatesClosure(
    private val pemObjectIndex: AtomicReference<Int?>,
    private val pemFile: File
) : () -> Any? {
    override fun invoke(): Any {
        // The index is read when the log message is built, not when this object is created.
        return "Using PEM entry=${pemObjectIndex.get()} in ${pemFile.name} as Certificate."
    }
}
