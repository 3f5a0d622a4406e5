/*
 * Tests that server and client SSL contexts built by the injected SSLContextFactory can complete a
 * real handshake. Each test writes PEM or key store files into a temporary directory, which the
 * injector gets as its working directory, so the YAML names those files by relative path. Each
 * YAML string is parsed by the injector's YAML mapper and then validated, so bad configurations
 * fail before any context is built. Valid contexts exchange one line over a loopback socket.
 */
package com.aerospike.connect.tls

import com.aerospike.connect.serde.SerdeGuiceModule
import com.aerospike.connect.testing.TestCertificate
import com.aerospike.connect.testing.workingDirectoryModule
import com.aerospike.connect.tls.config.KeyStoreType
import com.aerospike.connect.tls.config.TlsConfig
import com.aerospike.connect.tls.inject.TlsGuiceModule
import com.aerospike.connect.tls.reload.SSLContextFactory
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.inject.Guice
import com.google.inject.Key
import com.google.inject.name.Names
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/**
 * TLS contexts built from PEM files and from key store files, read from YAML as the connectors read them,
 * and used for a real handshake over loopback.
 */
class TlsContextTest {
    /**
     * Holds every file the tests write, including the password files next to the key stores.
     */
    private val dir: File = Files.createTempDirectory("tls").toFile()
    private val testCertificate = TestCertificate()
    private val keyPair = testCertificate.keyPair
    private val certificate = testCertificate.certificate

    private val injector =
        Guice.createInjector(SerdeGuiceModule(), TlsGuiceModule(), workingDirectoryModule(dir.absolutePath))
    private val sslContextFactory = injector.getInstance(SSLContextFactory::class.java)

    private fun pem(name: String, obj: Any) = testCertificate.pem(File(dir, name), obj)

    /**
     * With withKey, the store holds the private key under alias "server", with the self-signed
     * certificate as its one-element chain. Otherwise it holds that certificate only as a trusted
     * "ca" entry. load(null, null) must run first so that entries can be set. The password is also
     * written to "<name>.password", with a trailing newline, for store-password-file to name.
     */
    private fun keyStore(name: String, type: String, password: String, withKey: Boolean) = File(dir, name).also {
        val store = KeyStore.getInstance(type).apply { load(null, null) }
        if (withKey) {
            store.setKeyEntry("server", keyPair.private, password.toCharArray(), arrayOf(certificate))
        } else {
            store.setCertificateEntry("ca", certificate)
        }
        it.outputStream().use { out -> store.store(out, password.toCharArray()) }
        File(dir, "$name.password").writeText("$password\n")
    }

    private val yamlMapper =
        injector.getInstance(Key.get(ObjectMapper::class.java, Names.named(SerdeGuiceModule.YAML_CONFIG_OBJECT_MAPPER)))

    /**
     * validate() runs right after parsing, so configuration errors are thrown here rather than
     * when a context is built.
     */
    private fun tlsConfig(yaml: String): TlsConfig = yamlMapper.readValue(yaml, TlsConfig::class.java).also { it.validate() }

    /** Runs one request and reply over TLS between the two contexts. */
    private fun handshake(server: SSLContext, client: SSLContext): String {
        // Port 0 lets the system pick a free port, and the client reads it back through localPort.
        val serverSocket = server.serverSocketFactory.createServerSocket(0) as SSLServerSocket
        val executor = Executors.newSingleThreadExecutor()
        serverSocket.use {
            // accept() blocks, so the server side runs on its own thread while this thread
            // connects. The TLS handshake happens on the first write and read.
            val reply = executor.submit<Unit> {
                (serverSocket.accept() as SSLSocket).use { socket ->
                    val line = socket.inputStream.bufferedReader().readLine()
                    socket.outputStream.write("echo $line\n".toByteArray())
                }
            }
            try {
                (client.socketFactory.createSocket("localhost", serverSocket.localPort) as SSLSocket).use { socket ->
                    socket.outputStream.write("hello\n".toByteArray())
                    // Returning from inside use closes the client socket before the finally block
                    // waits on the server task.
                    return socket.inputStream.bufferedReader().readLine()
                }
            } finally {
                // Waiting lets the server task finish before its socket closes. runCatching drops
                // any server-side failure, so only the client's exception reaches the caller, as
                // assertFailsWith expects.
                runCatching { reply.get() }
                executor.shutdownNow()
            }
        }
    }

    @Test
    fun `contexts from PEM key and certificate files complete a handshake`() {
        pem("cert.pem", certificate)
        pem("key.pem", keyPair.private)
        val server = sslContextFactory.createServerContext(
            tlsConfig("key-store:\n  store-type: PEM\n  store-file: key.pem\n  certificate-chain-files: cert.pem\n")
        )
        val client = sslContextFactory.createClientContext(
            tlsConfig("trust-store:\n  store-type: PEM\n  certificate-files: cert.pem\n")
        )

        assertEquals("echo hello", handshake(server, client))
    }

    @Test
    fun `contexts from key store files complete a handshake and an untrusted peer is refused`() {
        keyStore("server.p12", "PKCS12", "secret1", withKey = true)
        keyStore("trust.jks", "JKS", "secret2", withKey = false)
        val server = sslContextFactory.createServerContext(
            tlsConfig(
                "key-store:\n  store-type: PKCS12\n  store-file: server.p12\n" +
                    "  store-password-file: server.p12.password\n"
            )
        )
        val client = sslContextFactory.createClientContext(
            tlsConfig(
                "trust-store:\n  store-type: JKS\n  store-file: trust.jks\n" +
                    "  store-password-file: trust.jks.password\n"
            )
        )

        // The trust store holds the same self-signed certificate that the PKCS12 key store
        // presents, so the client accepts the server.
        assertEquals("echo hello", handshake(server, client))
        // The JVM's default trust store does not hold the test's self-signed certificate.
        assertFailsWith<SSLHandshakeException> { handshake(server, sslContextFactory.createClientContext(TlsConfig())) }
    }

    @Test
    fun `invalid store configurations are refused`() {
        pem("key.pem", keyPair.private)
        // A PEM key store given only a key file and no certificate-chain-files is refused, with a
        // message that starts with "invalid key-store".
        val noChain = assertFailsWith<Exception> {
            tlsConfig("key-store:\n  store-type: PEM\n  store-file: key.pem\n")
        }
        assertEquals(true, noChain.message!!.startsWith("invalid key-store"), noChain.message)
        // missing.jks is never written to the directory.
        assertFailsWith<Exception> { tlsConfig("key-store:\n  store-type: JKS\n  store-file: missing.jks\n") }
        assertFailsWith<Exception> {
            tlsConfig("trust-store:\n  store-type: PEM\n  certificate-files: key.pem\n  store-password-file: x\n")
        }
    }

    @Test
    fun `a store type is read in any case, with '-' for '_'`() {
        // validate() is not called here, so the unwritten file x is never checked. Only the
        // mapping of "windows-my" to Windows_MY is under test.
        val config = yamlMapper.readValue("trust-store:\n  store-type: windows-my\n  store-file: x\n", TlsConfig::class.java)
        assertEquals(KeyStoreType.Windows_MY, config.trustStore!!.storeType)
    }
}
