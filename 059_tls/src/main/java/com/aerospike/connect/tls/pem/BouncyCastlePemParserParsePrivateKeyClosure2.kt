package com.aerospike.connect.tls.pem

import java.security.PrivateKey

/**
 * Wrapper class for [PrivateKey] that reports the ECDSA algorithm of the
 * [BouncyCastlePemParser] instead of the algorithm of the wrapped key.
 *
 * @param privateKey The [PrivateKey] to wrap.
 * @param parser The [BouncyCastlePemParser] providing the algorithm.
 */
class BouncyCastlePemParserParsePrivateKeyClosure2 internal constructor(
    privateKey: PrivateKey,
    private val parser: BouncyCastlePemParser
) : PrivateKey by privateKey {

    /**
     * Gets the ECDSA algorithm of [parser].
     *
     * @return The ECDSA algorithm.
     */
    override fun getAlgorithm(): String {
        // Every other PrivateKey member, such as getEncoded and getFormat, goes to the wrapped
        // key; only the algorithm name is replaced.
        return parser.ECDSAAlgorithm
    }
}
