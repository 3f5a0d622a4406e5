/*
 * Builds a message naming a PEM entry index, its file name and the key algorithm; the index is
 * read from the shared reference at call time.
 */
package com.aerospike.connect.tls.pem

import java.io.File
import java.security.PrivateKey
import java.util.concurrent.atomic.AtomicReference

internal class BouncyCastlePemParserParsePrivateKeyClosure(
    val pemObjectIndex: AtomicReference<Int?>,
    val pemFile: File,
    val privateKey: PrivateKey
) : () -> Any? {
    override fun invoke(): String {
        return "Using PEM entry=${pemObjectIndex.get()} in ${pemFile.name}, with algorithm=${privateKey.algorithm} as Private Key."
    }
}
