/*
 * Turns PEM files into JSSE objects: certificates and keys are read with the BouncyCastle
 * PEMParser, placed into in-memory JKS key and trust stores, and those stores feed key and trust
 * manager factories that initialise TLSv1.2 SSLContexts. The server and client entry points each
 * have two overloads that lead into one internal builder per side. Each builder calls loadKeyStore
 * and loadTrustStore with the shared default keystore password, so the same password later unlocks
 * the key entry. The BouncyCastle provider is registered in the companion initialiser, which runs
 * before any instance method, because certificate conversion asks for that provider by name.
 */
package com.aerospike.connect.tls.pem

import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.tls.TlsContextLoader
import java.io.File
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Security
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.PEMEncryptedKeyPair
import org.bouncycastle.openssl.PEMKeyPair
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.X509TrustedCertificateBlock
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo

/**
 * Holds no instance state; every call reads the given files again from disk.
 */
class BouncyCastlePemParser : PemParser {

    /**
     * Builds a JKS store with a single private key entry under alias "0". Certificates from all
     * files are joined in list order, then in order within each file, and the JDK treats element 0
     * as the key's own certificate, so the first certificate of the first file must match the
     * private key. An empty chain makes the PrivateKeyEntry constructor throw
     * IllegalArgumentException.
     */
    override fun loadKeyStore(
        x509CertChainPemFiles: List<File>,
        privateKeyPemFile: File,
        privateKeyPemFilePassword: String?,
        keyStorePassword: String?
    ): KeyStore {
        val certificates = x509CertChainPemFiles.flatMap { parseX509Certificates(it) }
        val privateKeyPasswordChars = privateKeyPemFilePassword?.toCharArray()
        val privateKey = parsePrivateKey(privateKeyPemFile, privateKeyPasswordChars)

        val keyStore = KeyStore.getInstance("JKS")
        val keyStoreChars = keyStorePassword?.toCharArray()
        // Loading from a null stream creates an empty store.
        keyStore.load(null, keyStoreChars)
        val entry = KeyStore.PrivateKeyEntry(privateKey, certificates.toTypedArray())
        // The entry uses the store password, which is what createKeyManagerFactory later passes to
        // recover the key.
        val entryPasswordChars = keyStorePassword?.toCharArray()
        keyStore.setEntry("0", entry, KeyStore.PasswordProtection(entryPasswordChars))
        return keyStore
    }

    /**
     * Unlike loadKeyStore, an empty result is rejected here, with the file names in the message.
     * Each certificate becomes a trusted entry aliased by its position, so three certificates get
     * aliases "0", "1" and "2", and a duplicate certificate is stored twice under different
     * aliases.
     */
    override fun loadTrustStore(
        x509CertChainPemFiles: List<File>,
        keyStorePassword: String?
    ): KeyStore {
        val certificates = x509CertChainPemFiles.flatMap { parseX509Certificates(it) }
        if (certificates.isEmpty()) {
            val fileNames = x509CertChainPemFiles.map { it.name }
            throw Exception("No X.509 certificate found in $fileNames")
        }
        val keyStore = KeyStore.getInstance("JKS")
        val keyStoreChars = keyStorePassword?.toCharArray()
        keyStore.load(null, keyStoreChars)
        certificates.forEachIndexed { i, cert -> keyStore.setCertificateEntry("$i", cert) }
        return keyStore
    }

    /**
     * Server context whose trust comes from the JDK defaults rather than from PEM files.
     */
    override fun createServerSSLContext(
        x509CertChainPemFiles: List<File>,
        privateKeyPemFile: File,
        privateKeyPemFilePassword: String?
    ): SSLContext =
        createServerSSLContextInternal(
            x509TrustedCertsPemFiles = null,
            x509CertChainPemFiles,
            privateKeyPemFile,
            privateKeyPemFilePassword
        )

    /**
     * Server context whose trust managers accept only the certificates in the given PEM trust
     * files.
     */
    override fun createServerSSLContext(
        x509TrustedCertsPemFiles: List<File>,
        x509CertChainPemFiles: List<File>,
        privateKeyPemFile: File,
        privateKeyPemFilePassword: String?
    ): SSLContext =
        createServerSSLContextInternal(
            x509TrustedCertsPemFiles,
            x509CertChainPemFiles,
            privateKeyPemFile,
            privateKeyPemFilePassword
        )

    /**
     * Key material always comes from the chain and key files. Trust comes from the PEM trust files
     * when they are given, and otherwise from createTrustManagerFactory(null).
     */
    private fun createServerSSLContextInternal(
        x509TrustedCertsPemFiles: List<File>?,
        x509CertChainPemFiles: List<File>,
        privateKeyPemFile: File,
        privateKeyPemFilePassword: String?
    ): SSLContext {
        val sslContext = SSLContext.getInstance("TLSv1.2")
        val keyStore =
            loadKeyStore(
                x509CertChainPemFiles,
                privateKeyPemFile,
                privateKeyPemFilePassword,
                DEFAULT_PEM_KEYSTORE_PASSWORD
            )
        val keyFactory = createKeyManagerFactory(
            keyStore,
            DEFAULT_PEM_KEYSTORE_PASSWORD.toCharArray()
        )

        // A null list yields a factory initialised with a null KeyStore, which the JDK resolves to
        // its default trusted certificates. A non-null list with no certificates throws in
        // loadTrustStore and does not fall back, because let returns a non-null factory and the
        // elvis branch is never taken.
        val trustFactory: TrustManagerFactory = x509TrustedCertsPemFiles?.let {
            val trustStore = loadTrustStore(x509TrustedCertsPemFiles, DEFAULT_PEM_KEYSTORE_PASSWORD)
            createTrustManagerFactory(trustStore)
        } ?: createTrustManagerFactory(null)

        // A null SecureRandom lets the JDK pick its default source.
        sslContext.init(keyFactory.keyManagers, trustFactory.trustManagers, null)
        return sslContext
    }

    /**
     * Client context without a client certificate: both key arguments are null, so no key managers
     * are installed.
     */
    override fun createClientSSLContext(
        x509TrustedCertsPemFiles: List<File>
    ): SSLContext =
        createClientSSLContextInternal(
            x509TrustedCertsPemFiles,
            null,
            null,
            null
        )

    override fun createClientSSLContext(
        x509TrustedCertsPemFiles: List<File>,
        x509CertChainPemFiles: List<File>,
        privateKeyPemFile: File,
        privateKeyPemFilePassword: String?
    ): SSLContext =
        createClientSSLContextInternal(
            x509TrustedCertsPemFiles,
            x509CertChainPemFiles,
            privateKeyPemFile,
            privateKeyPemFilePassword
        )

    /**
     * The chain files and the key file must be both null or both present; one without the other
     * throws IllegalArgumentException before any file is read. Trust files are required and must
     * yield at least one certificate.
     */
    private fun createClientSSLContextInternal(
        x509TrustedCertsPemFiles: List<File>,
        x509CertChainPemFiles: List<File>?,
        privateKeyPemFile: File?,
        privateKeyPemFilePassword: String?
    ): SSLContext {
        val sslContext = SSLContext.getInstance("TLSv1.2")

        val keyManagerFactory: KeyManagerFactory? = if (x509CertChainPemFiles == null && privateKeyPemFile == null) {
            null
        } else {
            if (x509CertChainPemFiles == null) {
                throw IllegalArgumentException("x509CertChainPemFiles cannot be null when privateKeyPemFile is specified")
            }
            if (privateKeyPemFile == null) {
                throw IllegalArgumentException("privateKeyPemFile cannot be null when x509CertChainPemFiles is specified")
            }
            val keyStore =
                loadKeyStore(
                    x509CertChainPemFiles,
                    privateKeyPemFile,
                    privateKeyPemFilePassword,
                    DEFAULT_PEM_KEYSTORE_PASSWORD
                )
            createKeyManagerFactory(
                keyStore,
                DEFAULT_PEM_KEYSTORE_PASSWORD.toCharArray()
            )
        }

        val trustStore = loadTrustStore(x509TrustedCertsPemFiles, DEFAULT_PEM_KEYSTORE_PASSWORD)
        val trustFactory = createTrustManagerFactory(trustStore)

        // Null key managers leave the context with no client certificate to present.
        sslContext.init(keyManagerFactory?.keyManagers, trustFactory.trustManagers, null)
        return sslContext
    }

    private fun createTrustManagerFactory(
        keyStore: KeyStore?
    ): TrustManagerFactory {
        val factory = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        factory.init(keyStore)
        return factory
    }

    /**
     * The password must match the one the entry was stored with in loadKeyStore, or recovering the
     * key during init fails.
     */
    private fun createKeyManagerFactory(
        keyStore: KeyStore,
        keyStorePassword: CharArray
    ): KeyManagerFactory {
        val factory =
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        factory.init(keyStore, keyStorePassword)
        return factory
    }

    /**
     * Scans every PEM object in the file, keeping certificates in order and skipping everything
     * else. The index counts all objects from 1, so for a key followed by two certificates, entry
     * 1 is skipped and entries 2 and 3 are returned. A file without certificates gives an empty
     * list.
     */
    private fun parseX509Certificates(pemFile: File): List<X509Certificate> {
        val certificates = ArrayList<X509Certificate>()
        val parser = PEMParser(pemFile.bufferedReader())
        var pemObject = parser.readObject()
        var pemObjectIndex = 1
        while (pemObject != null) {
            if (pemObject !is X509CertificateHolder && pemObject !is X509TrustedCertificateBlock) {
                log.debug { "Skipping PEM entry=$pemObjectIndex in ${pemFile.name}, not a X.509 Certificate" }
            } else {
                var o: Any = pemObject
                // For a TRUSTED CERTIFICATE block only the wrapped holder is converted; the
                // block's trust settings are not used.
                if (pemObject is X509TrustedCertificateBlock) {
                    o = pemObject.certificateHolder
                }
                val certHolder = o as X509CertificateHolder
                log.debug { "Using PEM entry=$pemObjectIndex in ${pemFile.name} as Certificate." }
                try {
                    val cert = toCertificate(certHolder)
                    certificates.add(cert)
                } catch (e: Exception) {
                    // A conversion error is rethrown with the entry index and file name, and it
                    // ends the whole scan.
                    throw Exception("Failed to parse certificate from PEM entry=$pemObjectIndex in ${pemFile.name}", e)
                }
            }
            pemObject = parser.readObject()
            pemObjectIndex += 1
        }
        return certificates
    }

    /**
     * The provider is requested by name, so this relies on the companion initialiser having
     * registered BouncyCastle.
     */
    private fun toCertificate(certHolder: X509CertificateHolder): X509Certificate {
        val certificate = JcaX509CertificateConverter()
            .setProvider(BouncyCastleProvider.PROVIDER_NAME)
            .getCertificate(certHolder)
        return certificate
    }

    /**
     * Returns the first PEM object that converts to a private key, and later objects are never
     * read. Errors from toPrivateKey are not caught, so a wrong password ends the call with that
     * exception rather than skipping the entry. If nothing qualifies, including for an empty file,
     * an Exception naming the file is thrown.
     */
    fun parsePrivateKey(pemFile: File, password: CharArray?): PrivateKey {
        val parser = PEMParser(pemFile.bufferedReader())
        var pemObject = parser.readObject()
        var pemObjectIndex = 1
        while (pemObject != null) {
            val privateKey = toPrivateKey(pemObject, password)
            if (privateKey != null) {
                log.debug {
                    "Using PEM entry=$pemObjectIndex in ${pemFile.name}, with " +
                            "algorithm=${privateKey.algorithm} as Private Key."
                }
                // A key whose algorithm reports "ECDSA" is returned inside
                // BouncyCastlePemParserParsePrivateKeyClosure2 together with this parser; any
                // other key is returned as converted.
                return if (privateKey.algorithm == "ECDSA") {
                    BouncyCastlePemParserParsePrivateKeyClosure2(privateKey, this)
                } else {
                    privateKey
                }
            } else {
                log.debug { "Skipping PEM entry=$pemObjectIndex in ${pemFile.name}, not a Private Key entry." }
            }
            pemObject = parser.readObject()
            pemObjectIndex += 1
        }
        throw Exception("Private Key Entry missing in ${pemFile.name}")
    }

    /**
     * Mirrors parsePrivateKey, but PKCS#8 private key entries are skipped because toPublicKey does
     * not match them. The public key can therefore only come from a traditional key pair or a
     * public key block.
     */
    fun parsePublicKey(pemFile: File, password: CharArray?): PublicKey {
        val parser = PEMParser(pemFile.bufferedReader())
        var pemObject = parser.readObject()
        var pemObjectIndex = 1
        while (pemObject != null) {
            val publicKey = toPublicKey(pemObject, password)
            if (publicKey != null) {
                log.debug {
                    "Using PEM entry=$pemObjectIndex in ${pemFile.name}," +
                            " with algorithm=${publicKey.algorithm} as Public Key."
                }
                return if (publicKey.algorithm == "ECDSA") {
                    BouncyCastlePemParserParsePublicKeyClosure2(publicKey, this)
                } else {
                    publicKey
                }
            } else {
                log.debug { "Skipping PEM entry=$pemObjectIndex in ${pemFile.name}, not a Public Key entry." }
            }
            pemObject = parser.readObject()
            pemObjectIndex += 1
        }
        throw Exception("Public Key Entry missing in ${pemFile.name}")
    }

    /**
     * Returns the fixed string "EC", which differs from the "ECDSA" name that the parse methods
     * check.
     */
    fun getECDSAAlgorithm(): String = "EC"

    /**
     * Accepts four shapes: plain and encrypted traditional key pairs, plain PKCS#8 PrivateKeyInfo,
     * and encrypted PKCS#8. The password is used only for the two encrypted shapes, and any other
     * object yields null so the caller moves on to the next entry.
     */
    private fun toPrivateKey(pemObject: Any?, password: CharArray?): PrivateKey? {
        val converter = JcaPEMKeyConverter()
        return when (pemObject) {
            is PEMKeyPair -> converter.getKeyPair(pemObject).private
            is PEMEncryptedKeyPair -> {
                val decryptor = JcePEMDecryptorProviderBuilder().build(password)
                val keyPair = pemObject.decryptKeyPair(decryptor)
                converter.getKeyPair(keyPair).private
            }

            is PrivateKeyInfo -> converter.getPrivateKey(pemObject)
            is PKCS8EncryptedPrivateKeyInfo -> {
                val decryptor = JceOpenSSLPKCS8DecryptorProviderBuilder().build(password)
                val privateKeyInfo = pemObject.decryptPrivateKeyInfo(decryptor)
                converter.getPrivateKey(privateKeyInfo)
            }

            else -> null
        }
    }

    /**
     * Handles key pairs as toPrivateKey does, plus bare SubjectPublicKeyInfo blocks. The password
     * matters only for an encrypted key pair.
     */
    private fun toPublicKey(pemObject: Any?, password: CharArray?): PublicKey? {
        val converter = JcaPEMKeyConverter()
        return when (pemObject) {
            is PEMKeyPair -> converter.getKeyPair(pemObject).public
            is PEMEncryptedKeyPair -> {
                val decryptor = JcePEMDecryptorProviderBuilder().build(password)
                val keyPair = pemObject.decryptKeyPair(decryptor)
                converter.getKeyPair(keyPair).public
            }

            is SubjectPublicKeyInfo -> converter.getPublicKey(pemObject)
            else -> null
        }
    }

    companion object {

        /**
         * Log messages are passed as lambdas, so their strings are built only when debug logging
         * is enabled.
         */
        private val log = KotlinLogging.logger {}

        /**
         * Taken from TlsContextLoader. The same value both locks and unlocks every store and key
         * entry that this class builds internally.
         */
        private val DEFAULT_PEM_KEYSTORE_PASSWORD = TlsContextLoader.DEFAULT_PEM_KEYSTORE_PASSWORD

        init {
            // Runs once when the class is initialised. Security.addProvider leaves an already
            // installed provider with the same name in place and returns -1.
            Security.addProvider(BouncyCastleProvider())
            log.debug { "Added BouncyCastle Security Provider" }
        }
    }
}
