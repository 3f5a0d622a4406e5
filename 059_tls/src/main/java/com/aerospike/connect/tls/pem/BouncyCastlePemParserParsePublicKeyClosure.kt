package com.aerospike.connect.tls.pem

import java.io.File
import java.security.PublicKey
import java.util.concurrent.atomic.AtomicReference

/**
 * Message for [PublicKey] being used.
 *
 * @property pemObjectIndex The index of the PEM entry being parsed.
 * @property pemFile The PEM file being parsed.
 * @property publicKey The [PublicKey] being parsed.
 */
internal class BouncyCastlePemParserParsePublicKeyClosure(
    private val pemObjectIndex: AtomicReference<Int?>,
    private val pemFile: File,
    private val publicKey: PublicKey
) : () -> Any? {
    override fun invoke(): Any {
        // Built only when the lambda is invoked; the index and algorithm are read then, and an
        // unset index prints as "null".
        return "Using PEM entry=${pemObjectIndex.get()} in ${pemFile.name}, with algorithm=${publicKey.algorithm} as Public Key."
    }
}
