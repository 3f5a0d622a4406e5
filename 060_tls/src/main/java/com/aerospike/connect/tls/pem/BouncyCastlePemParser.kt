/*
 * Reads PEM files with BouncyCastle and turns their X.509 certificates and private key into
 * in-memory JKS key and trust stores, then into TLS SSLContexts for servers and clients. The
 * public context builders delegate to two internal builders. These call loadKeyStore and
 * loadTrustStore with the shared default password, wrap the stores in key and trust manager
 * factories, and initialise the context from them. Both store loaders read every file through
 * parseX509Certificates, and the key store also reads one key through parsePrivateKey and
 * toPrivateKey. The BouncyCastle provider is registered once in the companion initializer, before
 * any conversion asks for the "BC" provider by name.
 */
package com.aerospike.connect.tls.pem

import com.aerospike.connect.tls.TlsContextLoader
import mu.KotlinLogging
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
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
import java.security.Security
import java.security.cert.X509Certificate
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Uses the [BouncyCastle](https://www.bouncycastle.org/java.html) library to parse PEM files
 * and creates JKS key/trust stores using the default password ([DEFAULT_PEM_KEYSTORE_PASSWORD])
 */
@Suppress("TooManyFunctions")
class BouncyCastlePemParser : PemParser {

    companion object {
        private val log = KotlinLogging.logger {}
        /**
         * The same password protects the store, the key entry and the key manager factory, so the
         * three always agree when the stores are built internally.
         */
        private val DEFAULT_PEM_KEYSTORE_PASSWORD = TlsContextLoader.DEFAULT_PEM_KEYSTORE_PASSWORD

        init {
            // register BouncyCastle as a security provider
            Security.addProvider(BouncyCastleProvider())
            log.debug { "Added BouncyCastle Security Provider" }
        }
    }

    /**
     * Builds a key store with a single private-key entry, aliased "0", whose chain is the
     * certificates of all files in list order, then in file order within each file.
     */
    override fun loadKeyStore(
        x509CertChainPemFiles: List<File>,
        privateKeyPemFile: File,
        privateKeyPemFilePassword: String?,
        keyStorePassword: String?,
    ): KeyStore {
        // A file holding no certificates adds nothing here, but an empty overall chain makes
        // PrivateKeyEntry throw IllegalArgumentException. The first certificate must be the
        // end-entity one, whose public-key algorithm matches the key.
        val certificates = x509CertChainPemFiles.flatMap { pemFile ->
            parseX509Certificates(pemFile)
        }
        val privateKey = parsePrivateKey(
            privateKeyPemFile,
            privateKeyPemFilePassword?.toCharArray()
        )
        val keyStore = KeyStore.getInstance("JKS")
        // Loading with a null stream creates an empty store that entries can then be added to.
        keyStore.load(null, keyStorePassword?.toCharArray())
        val entry = KeyStore.PrivateKeyEntry(
            privateKey,
            certificates.toTypedArray()
        )
        keyStore.setEntry(
            "0",
            entry,
            KeyStore.PasswordProtection(keyStorePassword?.toCharArray())
        )
        return keyStore
    }

    /**
     * Builds a trust store with one certificate entry per certificate found, so duplicate
     * certificates are kept under separate aliases.
     */
    override fun loadTrustStore(
        x509CertChainPemFiles: List<File>,
        keyStorePassword: String?,
    ): KeyStore {
        // parse all certificates from all files
        val certificates = x509CertChainPemFiles.flatMap { file ->
            parseX509Certificates(file)
        }
        // ensure at least one certificate is found across _all_ files
        if (certificates.isEmpty()) {
            val fileNames = x509CertChainPemFiles.map { it.name }
            throw Exception("No X.509 certificate found in $fileNames")
        }
        val keyStore = KeyStore.getInstance("JKS")
        keyStore.load(null, keyStorePassword?.toCharArray())
        // Aliases are the zero-based positions in the flattened list, for example "0", "1" and "2"
        // for three certificates spread over two files.
        certificates.forEachIndexed { index, cert ->
            keyStore.setCertificateEntry(index.toString(), cert)
        }
        return keyStore
    }

    /**
     * Builds a server context without a trust list, so client certificates are checked against the
     * platform default trust store.
     */
    override fun createServerSSLContext(
        x509CertChainPemFiles: List<File>,
        privateKeyPemFile: File,
        privateKeyPemFilePassword: String?,
    ): SSLContext {
        return createServerSSLContextInternal(
            null,
            x509CertChainPemFiles,
            privateKeyPemFile,
            privateKeyPemFilePassword
        )
    }

    override fun createServerSSLContext(
        x509TrustedCertsPemFiles: List<File>,
        x509CertChainPemFiles: List<File>,
        privateKeyPemFile: File,
        privateKeyPemFilePassword: String?,
    ): SSLContext {
        return createServerSSLContextInternal(
            x509TrustedCertsPemFiles,
            x509CertChainPemFiles,
            privateKeyPemFile,
            privateKeyPemFilePassword,
        )
    }

    /**
     * A null trust file list selects the default trust managers, while a non-null list must yield
     * at least one certificate or loadTrustStore throws.
     */
    private fun createServerSSLContextInternal(
        x509TrustedCertsPemFiles: List<File>?,
        x509CertChainPemFiles: List<File>,
        privateKeyPemFile: File,
        privateKeyPemFilePassword: String?,
    ): SSLContext {
        val sslContext = SSLContext.getInstance("TLS")
        // server certificate and private key info goes only in the key managers
        val keyStore = loadKeyStore(
            x509CertChainPemFiles,
            privateKeyPemFile,
            privateKeyPemFilePassword,
            DEFAULT_PEM_KEYSTORE_PASSWORD
        )
        val keyFactory = createKeyManagerFactory(
            keyStore,
            DEFAULT_PEM_KEYSTORE_PASSWORD.toCharArray()
        )
        // createTrustManagerFactory(null) makes the factory fall back to the JDK's default trust
        // material instead of a custom store.
        val trustFactory = x509TrustedCertsPemFiles?.let { files ->
            val trustStore = loadTrustStore(
                files,
                DEFAULT_PEM_KEYSTORE_PASSWORD
            )
            createTrustManagerFactory(trustStore)
        } ?: createTrustManagerFactory(null)
        // The null SecureRandom lets the context use its default source of randomness.
        sslContext.init(
            keyFactory.keyManagers,
            trustFactory.trustManagers,
            null
        )
        return sslContext
    }

    /**
     * Builds a client context that trusts only the given certificates and presents no client
     * certificate.
     */
    override fun createClientSSLContext(
        x509TrustedCertsPemFiles: List<File>,
    ): SSLContext {
        return createClientSSLContextInternal(
            x509TrustedCertsPemFiles,
            null,
            null,
            null,
        )
    }

    override fun createClientSSLContext(
        x509TrustedCertsPemFiles: List<File>,
        x509CertChainPemFiles: List<File>,
        privateKeyPemFile: File,
        privateKeyPemFilePassword: String?,
    ): SSLContext {
        return createClientSSLContextInternal(
            x509TrustedCertsPemFiles,
            x509CertChainPemFiles,
            privateKeyPemFile,
            privateKeyPemFilePassword,
        )
    }

    /**
     * Trusted certificates are mandatory here: unlike the server path, the trust store is always
     * built from files and must contain a certificate.
     */
    private fun createClientSSLContextInternal(
        x509TrustedCertsPemFiles: List<File>,
        x509CertChainPemFiles: List<File>?,
        privateKeyPemFile: File?,
        privateKeyPemFilePassword: String?,
    ): SSLContext {
        val sslContext = SSLContext.getInstance("TLS")
        // client certificate and private key info goes only in the key managers
        val keyFactory = if (x509CertChainPemFiles != null || privateKeyPemFile != null) {
            require(x509CertChainPemFiles != null) {
                "x509CertChainPemFiles cannot be null when privateKeyPemFile is specified"
            }
            requireNotNull(privateKeyPemFile) {
                "privateKeyPemFile cannot be null when x509CertChainPemFiles is specified"
            }
            val keyStore = loadKeyStore(
                x509CertChainPemFiles,
                privateKeyPemFile,
                privateKeyPemFilePassword,
                DEFAULT_PEM_KEYSTORE_PASSWORD
            )
            createKeyManagerFactory(
                keyStore,
                DEFAULT_PEM_KEYSTORE_PASSWORD.toCharArray()
            )
        } else {
            null
        }
        val trustStore = loadTrustStore(
            x509TrustedCertsPemFiles,
            DEFAULT_PEM_KEYSTORE_PASSWORD
        )
        val trustFactory = createTrustManagerFactory(trustStore)
        // When keyFactory is null, null key managers are passed, so no client identity is
        // configured from PEM files.
        sslContext.init(
            keyFactory?.keyManagers,
            trustFactory.trustManagers,
            null
        )
        return sslContext
    }

    /**
     * A null keyStore argument makes the factory initialise from the platform default trust store.
     */
    private fun createTrustManagerFactory(
        keyStore: KeyStore?,
    ): TrustManagerFactory {
        val factory = TrustManagerFactory.getInstance(
            KeyManagerFactory.getDefaultAlgorithm()
        )
        factory.init(keyStore)
        return factory
    }

    private fun createKeyManagerFactory(
        keyStore: KeyStore,
        keyStorePassword: CharArray,
    ): KeyManagerFactory {
        val factory = KeyManagerFactory.getInstance(
            KeyManagerFactory.getDefaultAlgorithm()
        )
        // The password must be the one used to protect the key entry, or the key cannot be
        // recovered.
        factory.init(keyStore, keyStorePassword)
        return factory
    }

    /**
     * Parses the specified [pemFile] and returns the X.509 certificates .
     * @throws Exception If a certificate entry cannot be parsed
     */
    private fun parseX509Certificates(pemFile: File): List<X509Certificate> {
        // Collects certificates in file order and returns an empty list when the file contains
        // none, leaving the emptiness check to callers.
        val certificates = mutableListOf<X509Certificate>()
        val reader = pemFile.inputStream().bufferedReader()
        val parser = PEMParser(reader)
        var pemObject = parser.readObject()
        // The counter is the 1-based position of the current PEM entry. For example, the third
        // block read, whatever its type, is reported as entry 3.
        val pemObjectIndex = AtomicReference<Int?>(1)
        while (pemObject != null) {
            when (pemObject) {
                is X509CertificateHolder,
                is X509TrustedCertificateBlock,
                -> {
                    // Both branches yield an X509CertificateHolder, so the cast holds for every
                    // entry that reaches it.
                    val certHolder = when (pemObject) {
                        // converts auxiliary server/trusted certificate to a regular certificate
                        is X509TrustedCertificateBlock -> pemObject.certificateHolder
                        else -> pemObject
                    } as X509CertificateHolder
                    log.info(BouncyCastlePemParserParseX509CertificatesClosure(pemObjectIndex, pemFile))
                    try {
                        val cert = toCertificate(certHolder)
                        certificates.add(cert)
                    } catch (e: Exception) {
                        // The failing entry's index and file name are added so that a bad block
                        // can be found in files holding several certificates.
                        throw Exception(
                            "Failed to parse certificate from PEM entry=${pemObjectIndex.get()} in ${pemFile.name}",
                            e
                        )
                    }
                }
                else -> {
                    // Entries that are not certificates, such as a private key stored in the same
                    // file, are skipped rather than rejected.
                    log.info(BouncyCastlePemParserParseX509CertificatesClosure2(pemObjectIndex, pemFile))
                }
            }
            pemObject = parser.readObject()
            // The counter advances after each read, so it stays aligned with the entry just read,
            // including skipped ones.
            pemObjectIndex.set(pemObjectIndex.get()!! + 1)
        }
        return certificates
    }

    /**
     * Needs the "BC" provider, which the companion initializer registers.
     */
    private fun toCertificate(certHolder: X509CertificateHolder): X509Certificate {
        // converts BouncyCastle X509 holder to a Java X509 certificate
        val certificate = JcaX509CertificateConverter()
            .setProvider("BC") // BouncyCastle security provider
            .getCertificate(certHolder)
        return certificate
    }

    /**
     * Returns the first entry that converts to a private key and ignores any later keys, so a file
     * with a certificate followed by a key still works.
     */
    private fun parsePrivateKey(pemFile: File, password: CharArray?): PrivateKey {
        val reader = pemFile.inputStream().bufferedReader()
        val parser = PEMParser(reader)
        var pemObject = parser.readObject()
        val pemObjectIndex = AtomicReference<Int?>(1)
        while (pemObject != null) {
            // Each entry is tried in turn; a null result means the entry is not a supported key
            // form, and scanning continues.
            val privateKey = toPrivateKey(pemObject, password)
            if (privateKey != null) {
                log.info(BouncyCastlePemParserParsePrivateKeyClosure(pemObjectIndex, pemFile, privateKey))
                // ECDSA keys are returned wrapped
                return when (privateKey.algorithm) {
                    "ECDSA" -> BouncyCastlePemParserParsePrivateKeyClosure2(privateKey)
                    else -> privateKey
                }
            }
            // Reached only for entries that did not convert, for example certificates placed
            // before the key.
            log.info(BouncyCastlePemParserParsePrivateKeyClosure3(pemObjectIndex, pemFile))
            pemObject = parser.readObject()
            pemObjectIndex.set(pemObjectIndex.get()!! + 1)
        }
        // Reached only after every entry has been read without finding a key, including for an
        // empty file.
        throw Exception("Private Key Entry missing in ${pemFile.name}")
    }

    /**
     * Converts the [pemObject] into a [PrivateKey] if possible
     * @return a [PrivateKey] if one can be found
     */
    private fun toPrivateKey(pemObject: Any, password: CharArray?): PrivateKey? {
        // Handles four PEM key forms: plain and encrypted OpenSSL key pairs, and plain and
        // encrypted PKCS#8 keys. Any other object returns null so that the caller moves on.
        val converter = JcaPEMKeyConverter()
        return when (pemObject) {
            is PEMKeyPair -> converter
                .getKeyPair(pemObject)
                .private
            is PEMEncryptedKeyPair -> {
                // The same password is used for both encrypted forms. Unencrypted forms ignore it,
                // so a password given for a plain key has no effect.
                val decryptor = JcePEMDecryptorProviderBuilder().build(password)
                val keyPair = pemObject.decryptKeyPair(decryptor)
                converter
                    .getKeyPair(keyPair)
                    .private
            }
            is PrivateKeyInfo -> converter.getPrivateKey(pemObject)
            is PKCS8EncryptedPrivateKeyInfo -> {
                // PKCS#8 encrypted keys need the PKCS#8 decryptor builder, not the one used for
                // OpenSSL key pairs above.
                val decryptor = JceOpenSSLPKCS8DecryptorProviderBuilder().build(password)
                val privateKeyInfo = pemObject.decryptPrivateKeyInfo(decryptor)
                converter.getPrivateKey(privateKeyInfo)
            }
            else -> null
        }
    }
}
