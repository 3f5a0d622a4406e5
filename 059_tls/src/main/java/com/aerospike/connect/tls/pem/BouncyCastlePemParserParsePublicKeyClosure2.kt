package com.aerospike.connect.tls.pem

import java.security.PublicKey

/**
 * Wrapper class for [PublicKey] that reports the ECDSA algorithm of the
 * [BouncyCastlePemParser] instead of the algorithm of the wrapped key.
 *
 * @param publicKey The [PublicKey] to wrap.
 * @param parser The [BouncyCastlePemParser] providing the algorithm.
 */
class BouncyCastlePemParserParsePublicKeyClosure2 internal constructor(
    publicKey: PublicKey,
    private val parser: BouncyCastlePemParser
) : PublicKey by publicKey {

    /**
     * Gets the ECDSA algorithm of [parser].
     *
     * @return The ECDSA algorithm.
     */
    override fun getAlgorithm(): String {
        // Every other PublicKey member, such as getEncoded and getFormat, goes to the wrapped key;
        // only the algorithm name is replaced.
        return parser.ECDSAAlgorithm
    }
}
