/*
 * Builds a message saying a PEM entry in a file is used as a certificate, reading the shared index
 * when invoked.
 */
package com.aerospike.connect.tls.pem

import java.io.File
import java.util.concurrent.atomic.AtomicReference

internal class BouncyCastlePemParserParseX509CertificatesClosure(val pemObjectIndex: AtomicReference<Int?>, val pemFile: File) : () -> Any? {
    override fun invoke(): String {
        return "Using PEM entry=${pemObjectIndex.get()} in ${pemFile.name} as Certificate."
    }
}
