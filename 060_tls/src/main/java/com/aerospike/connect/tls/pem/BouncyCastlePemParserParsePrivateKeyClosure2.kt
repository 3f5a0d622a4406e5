package com.aerospike.connect.tls.pem

import java.security.PrivateKey

/**
 * Wraps a private key, delegating everything to it except the algorithm, which is always reported as "EC".
 */
class BouncyCastlePemParserParsePrivateKeyClosure2 internal constructor(private val privateKey: PrivateKey): PrivateKey by privateKey {
    /**
     * Only the reported name changes; encoding and format still come from the wrapped key.
     */
    override fun getAlgorithm(): String {
        return "EC"
    }
}
