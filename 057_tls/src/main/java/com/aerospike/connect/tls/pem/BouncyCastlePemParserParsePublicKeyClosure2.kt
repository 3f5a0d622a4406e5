/*
 * Wraps a public key so that every call except getAlgorithm goes to the wrapped key; getAlgorithm
 * asks the parser instead.
 */
package com.aerospike.connect.tls.pem

import java.security.PublicKey

class BouncyCastlePemParserParsePublicKeyClosure2 internal constructor(
    publicKey: PublicKey,
    private val parser: BouncyCastlePemParser,
) : PublicKey by publicKey {
    override fun getAlgorithm(): String = parser.getECDSAAlgorithm()
}
