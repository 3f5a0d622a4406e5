/*
 * Builds a message saying a PEM entry in a file is skipped as not X.509, reading the shared index
 * when invoked.
 */
package com.aerospike.connect.tls.pem

import java.io.File
import java.util.concurrent.atomic.AtomicReference

internal class BouncyCastlePemParserParseX509CertificatesClosure2(val pemObjectIndex: AtomicReference<Int?>, val pemFile: File) : () -> Any? {
    override fun invoke(): String {
        return "Skipping PEM entry=${pemObjectIndex.get()} in ${pemFile.name}, not a X.509 Certificate"
    }

}
