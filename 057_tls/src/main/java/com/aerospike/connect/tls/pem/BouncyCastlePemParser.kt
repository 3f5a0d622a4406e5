package com.aerospike.connect.tls.pem

import com.aerospike.connect.logging.KLogger
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.tls.TlsContextLoader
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
import java.io.File
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Security
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Uses Bouncy Castle to parse PEM files.
 */
class BouncyCastlePemParser : PemParser {

    /**
     * Create a new key store from the given PEM files.
     *
     * @param x509CertChainPemFiles the PEM files containing X.509 certificates
     * @param privateKeyPemFile the PEM file containing the private key for the key store cert
     * @param privateKeyPemFilePassword the password for the private key PEM file
     * @param keyStorePassword the password for the created key store
     * @return a new key store
     */
    override fun loadKeyStore(
        x509CertChainPemFiles: List<File>,
        privateKeyPemFile: File,
        privateKeyPemFilePassword: String?,
        keyStorePassword: String?
    ): KeyStore {
        // Certificates keep file order and then entry order within each file. That order becomes
        // the chain order of the key entry.
        val certificates: List<X509Certificate> =
            x509CertChainPemFiles.flatMap { parseX509Certificates(it) }

        val keyPassword: CharArray? = privateKeyPemFilePassword?.toCharArray()
        val privateKey: PrivateKey =
            parsePrivateKey(privateKeyPemFile, keyPassword)

        val keyStore: KeyStore = KeyStore.getInstance("JKS")
        var storePassword: CharArray? = keyStorePassword?.toCharArray()

        // Loading from a null stream creates an empty store. The store must be loaded before
        // setEntry, or setEntry throws KeyStoreException.
        keyStore.load(null, storePassword)

        // The constructor throws IllegalArgumentException when the chain is empty. It also checks
        // the first certificate against the private key, so the first file must start with the
        // end-entity certificate.
        val keyStoreEntry = KeyStore.PrivateKeyEntry(
            privateKey,
            certificates.toTypedArray(),
        )

        // The entry is protected with the same password as the store. createKeyManagerFactory must
        // receive this same value to recover the key.
        storePassword = keyStorePassword?.toCharArray()
        val protParam = KeyStore.PasswordProtection(storePassword)

        // TODO aliases
        keyStore.setEntry("0", keyStoreEntry, protParam)

        return keyStore
    }

    override fun loadTrustStore(
        x509CertChainPemFiles: List<File>,
        keyStorePassword: String?,
    ): KeyStore {
        // TODO split into several cert files
        val certificates: List<X509Certificate> =
            x509CertChainPemFiles.flatMap { parseX509Certificates(it) }

        // Fails early and names the files, instead of building a trust store that contains no
        // certificate to verify a peer against.
        if (certificates.isEmpty()) {
            throw Exception(
                "No X.509 certificate found in ${x509CertChainPemFiles.map { it.name }}",
            )
        }

        val keyStore: KeyStore = KeyStore.getInstance("JKS")

        keyStore.load(null, keyStorePassword?.toCharArray())

        // Aliases run from "0" to "n-1" across all files, so the same certificate appearing twice
        // is stored under two aliases.
        certificates.forEachIndexed { i, cert ->
            keyStore.setCertificateEntry(i.toString(), cert)
        }

        return keyStore
    }

    /**
     * Parse the payload of PEM files as X.509 certificates and a private key and convert into an SSLContext.
     *
     * @param x509CertChainPemFiles List of PEM files containing the X.509 cert chain for the server
     * @param privateKeyPemFile the PEM file containing the private key for the server cert
     * @param privateKeyPemFilePassword the password for the private key PEM file
     */
    override fun createServerSSLContext(
        x509CertChainPemFiles: List<File>,
        privateKeyPemFile: File,
        privateKeyPemFilePassword: String?,
    ): SSLContext = createServerSSLContextInternal(
        null,
        x509CertChainPemFiles,
        privateKeyPemFile,
        privateKeyPemFilePassword,
    )

    /**
     * Parse the payload of PEM files as X.509 certificates and a private key and convert into an SSLContext.
     *
     * @param x509TrustedCertsPemFiles the PEM files containing the CA cert(s) to use to verify the client cert
     * @param x509CertChainPemFiles List of PEM files containing the X.509 cert chain for the server
     * @param privateKeyPemFile the PEM file containing the private key for the server cert
     * @param privateKeyPemFilePassword the password for the private key PEM file
     */
    override fun createServerSSLContext(
        x509TrustedCertsPemFiles: List<File>,
        x509CertChainPemFiles: List<File>,
        privateKeyPemFile: File,
        privateKeyPemFilePassword: String?,
    ): SSLContext = createServerSSLContextInternal(
        x509TrustedCertsPemFiles,
        x509CertChainPemFiles,
        privateKeyPemFile,
        privateKeyPemFilePassword,
    )

    private fun createServerSSLContextInternal(
        x509TrustedCertsPemFiles: List<File>?,
        x509CertChainPemFiles: List<File>,
        privateKeyPemFile: File,
        privateKeyPemFilePassword: String?,
    ): SSLContext {
        val sslContext: SSLContext = SSLContext.getInstance("TLSv1.2") // TODO configurable?

        val keyStore = loadKeyStore(
            x509CertChainPemFiles = x509CertChainPemFiles,
            privateKeyPemFile = privateKeyPemFile,
            privateKeyPemFilePassword = privateKeyPemFilePassword,
            keyStorePassword = DEFAULT_PEM_KEYSTORE_PASSWORD,
        )
        // This password must equal the keyStorePassword passed above, or the key cannot be
        // recovered from the entry.
        val keyManagerFactory =
            createKeyManagerFactory(keyStore, DEFAULT_PEM_KEYSTORE_PASSWORD.toCharArray())

        val trustManagerFactory: TrustManagerFactory =
            if (x509TrustedCertsPemFiles != null) {
                val trustStore =
                    loadTrustStore(x509TrustedCertsPemFiles, DEFAULT_PEM_KEYSTORE_PASSWORD)
                createTrustManagerFactory(trustStore)
            } else {
                // A null key store makes the factory use the JDK's default trust store, so client
                // certificates are checked against the default CAs.
                createTrustManagerFactory(null)
            }

        // A null SecureRandom lets the context use its default source of randomness.
        sslContext.init(
            keyManagerFactory.keyManagers,
            trustManagerFactory.trustManagers,
            null,
        )
        return sslContext
    }

    /**
     * Parse the payload of PEM files as X.509 certificates and convert into an SSLContext.
     *
     * @param x509TrustedCertsPemFiles the PEM files containing the CA cert(s) to use to verify the server cert
     */
    override fun createClientSSLContext(x509TrustedCertsPemFiles: List<File>,): SSLContext =
        createClientSSLContextInternal(
            x509TrustedCertsPemFiles,
            null,
            null,
            null,
        )

    /**
     * Parse the payload of PEM files as X.509 certificates and a private key and convert into an SSLContext.
     *
     * @param x509TrustedCertsPemFiles the PEM files containing the CA cert(s) to use to verify the server cert
     * @param x509CertChainPemFiles List of PEM files containing the X.509 cert chain for the client
     * @param privateKeyPemFile the PEM file containing the private key for the client cert
     * @param privateKeyPemFilePassword the password for the private key PEM file
     */
    override fun createClientSSLContext(
        x509TrustedCertsPemFiles: List<File>,
        x509CertChainPemFiles: List<File>,
        privateKeyPemFile: File,
        privateKeyPemFilePassword: String?,
    ): SSLContext = createClientSSLContextInternal(
        x509TrustedCertsPemFiles,
        x509CertChainPemFiles,
        privateKeyPemFile,
        privateKeyPemFilePassword,
    )

    private fun createClientSSLContextInternal(
        x509TrustedCertsPemFiles: List<File>,
        x509CertChainPemFiles: List<File>?,
        privateKeyPemFile: File?,
        privateKeyPemFilePassword: String?,
    ): SSLContext {
        val sslContext: SSLContext = SSLContext.getInstance("TLSv1.2") // TODO configurable?

        var keyManagerFactory: KeyManagerFactory? = null

        // The chain and the key must be given together. Supplying only one of them fails here with
        // IllegalArgumentException. Supplying neither leaves no client key managers.
        if (x509CertChainPemFiles != null || privateKeyPemFile != null) {
            requireNotNull(x509CertChainPemFiles) {
                "x509CertChainPemFiles cannot be null when privateKeyPemFile is specified"
            }
            requireNotNull(privateKeyPemFile) {
                "privateKeyPemFile cannot be null when x509CertChainPemFiles is specified"
            }
            val keyStore = loadKeyStore(
                x509CertChainPemFiles = x509CertChainPemFiles,
                privateKeyPemFile = privateKeyPemFile,
                privateKeyPemFilePassword = privateKeyPemFilePassword,
                keyStorePassword = DEFAULT_PEM_KEYSTORE_PASSWORD,
            )
            keyManagerFactory =
                createKeyManagerFactory(keyStore, DEFAULT_PEM_KEYSTORE_PASSWORD.toCharArray())
        }

        // The client always needs explicit trust anchors. An empty list, or files holding no
        // certificate, make loadTrustStore throw.
        val trustStore =
            loadTrustStore(x509TrustedCertsPemFiles, DEFAULT_PEM_KEYSTORE_PASSWORD)
        val trustManagerFactory = createTrustManagerFactory(trustStore)

        // With null key managers, SSLContext falls back to its default key managers instead of the
        // PEM client certificate.
        sslContext.init(
            keyManagerFactory?.keyManagers,
            trustManagerFactory.trustManagers,
            null,
        )
        return sslContext
    }

    private fun createTrustManagerFactory(keyStore: KeyStore?): TrustManagerFactory {
        val trustManagerFactory: TrustManagerFactory = TrustManagerFactory.getInstance(
            KeyManagerFactory.getDefaultAlgorithm(),
        )
        trustManagerFactory.init(keyStore)
        return trustManagerFactory
    }

    private fun createKeyManagerFactory(
        keyStore: KeyStore,
        keyStorePassword: CharArray,
    ): KeyManagerFactory {
        val keyManagerFactory: KeyManagerFactory = KeyManagerFactory.getInstance(
            KeyManagerFactory.getDefaultAlgorithm(),
        )
        keyManagerFactory.init(keyStore, keyStorePassword)
        return keyManagerFactory
    }

    private fun parseX509Certificates(pemFile: File): List<X509Certificate> {
        val certificates: MutableList<X509Certificate> = mutableListOf()

        val parser = PEMParser(pemFile.bufferedReader())
        var pemObject: Any? = parser.readObject()
        // The count is 1-based and includes skipped entries, so the logged index matches the
        // entry's position in the file.
        var pemObjectIndex = 1

        while (pemObject != null) {
            // Accepts both plain and trusted certificate blocks. Any other entry, such as a key,
            // is skipped. A file with no certificates yields an empty list.
            val certHolder: X509CertificateHolder? = when (pemObject) {
                is X509CertificateHolder -> pemObject
                is X509TrustedCertificateBlock -> pemObject.certificateHolder
                else -> null
            }

            if (certHolder != null) {
                log.debug {
                    "Using PEM entry=$pemObjectIndex in ${pemFile.name} as Certificate."
                }

                try {
                    certificates.add(certHolder.toCertificate())
                } catch (e: Exception) {
                    // Wraps the error with the entry index and file name, so a bad certificate can
                    // be located in a multi-entry file.
                    throw Exception(
                        "Failed to parse certificate from PEM entry=$pemObjectIndex in ${pemFile.name}",
                        e,
                    )
                }
            } else {
                log.debug {
                    "Skipping PEM entry=$pemObjectIndex in ${pemFile.name}, not a X.509 Certificate"
                }
            }

            pemObject = parser.readObject()
            pemObjectIndex++
        }

        return certificates
    }

    private fun X509CertificateHolder.toCertificate(): X509Certificate {
        val converter = JcaX509CertificateConverter().setProvider("BC")
        return converter.getCertificate(this)
    }

    /**
     * Parse the payload of a PEM file and return the first Private Key entry found in it.
     * Entries that are not Private Keys are skipped.
     *
     * @param pemFile the PEM file containing a private key
     * @param password the password used to encrypt the private key file, or null if it is unencrypted
     * @return the Private Key
     */
    fun parsePrivateKey(pemFile: File, password: CharArray?): PrivateKey {
        val parser = PEMParser(pemFile.bufferedReader())
        var pemObject: Any? = parser.readObject()
        var pemObjectIndex = 1

        while (pemObject != null) {
            // Only the first entry that converts to a key is used, and any later keys are ignored.
            // A decryption failure throws instead of skipping the entry.
            val privateKey = pemObject.toPrivateKey(password)

            if (privateKey != null) {
                log.debug {
                    "Using PEM entry=$pemObjectIndex in ${pemFile.name}, with algorithm=${privateKey.algorithm} as Private Key."
                }

                // Report "EC" instead of "ECDSA" as the key algorithm
                val misMatchedAlgorithm = privateKey.algorithm == "ECDSA"
                // KeyStore.PrivateKeyEntry rejects a private key whose algorithm name differs from
                // that of the first certificate's public key, so this renaming affects whether
                // loadKeyStore accepts the key.
                if (!misMatchedAlgorithm) {
                    return privateKey
                } else {
                    // Every other member is delegated to the parsed key, so the encoding, format
                    // and key material stay the same. Only getAlgorithm changes.
                    return object : PrivateKey by privateKey {
                        override fun getAlgorithm(): String = getECDSAAlgorithm()
                    }
                }
            } else {
                log.debug {
                    "Skipping PEM entry=$pemObjectIndex in ${pemFile.name}, not a Private Key entry."
                }
            }

            pemObject = parser.readObject()
            pemObjectIndex++
        }

        // Reached on an empty file, or on one whose entries are all non-key objects.
        throw Exception("Private Key Entry missing in ${pemFile.name}")
    }

    fun parsePublicKey(pemFile: File, password: CharArray?): PublicKey {
        val parser = PEMParser(pemFile.bufferedReader())
        var pemObject: Any? = parser.readObject()
        var pemObjectIndex = 1

        while (pemObject != null) {
            val publicKey = pemObject.toPublicKey(password)

            if (publicKey != null) {
                log.debug {
                    "Using PEM entry=$pemObjectIndex in ${pemFile.name}, with algorithm=${publicKey.algorithm} as Public Key."
                }

                val misMatchedAlgorithm = publicKey.algorithm == "ECDSA"
                if (!misMatchedAlgorithm) {
                    return publicKey
                } else {
                    return BouncyCastlePemParserParsePublicKeyClosure2(publicKey, this)
                }
            } else {
                log.debug {
                    "Skipping PEM entry=$pemObjectIndex in ${pemFile.name}, not a Public Key entry."
                }
            }

            pemObject = parser.readObject()
            pemObjectIndex++
        }

        throw Exception("Public Key Entry missing in ${pemFile.name}")
    }

    internal fun getECDSAAlgorithm() = "EC"

    /**
     * Covers traditional and PKCS#8 keys, each in plain and encrypted form. Any other PEM object
     * returns null so the caller skips it.
     */
    private fun Any.toPrivateKey(password: CharArray?): PrivateKey? {
        val converter = JcaPEMKeyConverter()

        return when (this) {
            is PEMKeyPair -> converter.getKeyPair(this).private

            is PEMEncryptedKeyPair -> {
                // The password is used only for encrypted entries. Plain entries ignore it.
                val decryptor = JcePEMDecryptorProviderBuilder().build(password)
                val keyPair: PEMKeyPair = this.decryptKeyPair(decryptor)
                converter.getKeyPair(keyPair).private
            }

            is PrivateKeyInfo -> converter.getPrivateKey(this)

            is PKCS8EncryptedPrivateKeyInfo -> {
                val decryptor =
                    JceOpenSSLPKCS8DecryptorProviderBuilder().build(password)
                val privateKeyInfo = this.decryptPrivateKeyInfo(decryptor)
                converter.getPrivateKey(privateKeyInfo)
            }

            else -> null
        }
    }

    /**
     * Only key pairs and SubjectPublicKeyInfo carry a public key. PKCS#8 private key entries are
     * therefore skipped here.
     */
    private fun Any.toPublicKey(password: CharArray?): PublicKey? {
        val converter = JcaPEMKeyConverter()

        return when (this) {
            is PEMKeyPair -> converter.getKeyPair(this).public

            is PEMEncryptedKeyPair -> {
                val decryptor = JcePEMDecryptorProviderBuilder().build(password)
                val keyPair: PEMKeyPair = this.decryptKeyPair(decryptor)
                converter.getKeyPair(keyPair).public
            }

            is SubjectPublicKeyInfo -> converter.getPublicKey(this)

            else -> null
        }
    }

    companion object {
        private val log: KLogger = KotlinLogging.logger {}

        /**
         * Key stores built here are used only in memory, so one shared password ties the store,
         * the key entry and the key manager factory together.
         */
        private val DEFAULT_PEM_KEYSTORE_PASSWORD = TlsContextLoader.DEFAULT_PEM_KEYSTORE_PASSWORD

        init {
            // The "BC" provider name used in toCertificate resolves only after this registration.
            // It runs once, when the class is first initialized, so every instance can rely on it.
            Security.addProvider(BouncyCastleProvider())
            log.debug { "Added BouncyCastle Security Provider" }
        }
    }
}
