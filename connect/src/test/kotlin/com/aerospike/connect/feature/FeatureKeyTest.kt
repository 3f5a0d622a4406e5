package com.aerospike.connect.feature

import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.time.LocalDate
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Feature key files signed by a key the test makes, verified through FeatureKey's test constructor.
 */
class FeatureKeyTest {
    private val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        .generateKeyPair()
    private val publicKey = Base64.getEncoder().encodeToString(keyPair.public.encoded)

    /** Signs the key/value lines the way FeatureKey checks them: each as `key$value$`, in order. */
    private fun featureKeyFile(lines: List<Pair<String, String>>, tamper: (String) -> String = { it }): String {
        val signer = Signature.getInstance("SHA256withECDSA").apply { initSign(keyPair.private) }
        signer.update(lines.joinToString("") { "${it.first}$${it.second}$" }.toByteArray())
        val signature = Base64.getEncoder().encodeToString(signer.sign() + "\$suffix".toByteArray())
        val body = lines.joinToString("\n") { "${it.first} ${it.second}" }
        return tamper(body) + "\n# a comment\n" +
            "----- SIGNATURE ------------------------------------------------\n" +
            signature.chunked(64).joinToString("\n") + "\n" +
            "----- END OF SIGNATURE -----------------------------------------\n"
    }

    private fun lines(validUntil: LocalDate) = listOf(
        "feature-key-version" to "-99",
        "serial-number" to "123456",
        "valid-until-date" to validUntil.toString(),
        "kafka-connector" to "true",
    )

    @Test
    fun `a signed key file exposes its features`() {
        val featureKey = FeatureKey(featureKeyFile(lines(LocalDate.now().plusYears(1))), publicKey)

        assertTrue(featureKey.featureEnabled("kafka-connector"))
        assertFalse(featureKey.featureEnabled("jms-connector"))
        assertEquals(123456, featureKey.serialNumber)
    }

    @Test
    fun `a tampered, expired or incomplete key file is refused`() {
        val valid = lines(LocalDate.now().plusYears(1))
        val tampered = assertFailsWith<FeatureKeyException> {
            FeatureKey(featureKeyFile(valid) { it.replace("kafka-connector true", "jms-connector true") }, publicKey)
        }
        assertTrue(tampered.message!!.startsWith("invalid feature key signature"), tampered.message)

        val expired = assertFailsWith<FeatureKeyException> {
            FeatureKey(featureKeyFile(lines(LocalDate.now().minusDays(1))), publicKey)
        }
        assertTrue(expired.message!!.startsWith("feature key expired"), expired.message)

        val noSerial = assertFailsWith<FeatureKeyException> {
            FeatureKey(featureKeyFile(valid.filter { it.first != "serial-number" }), publicKey)
        }
        assertTrue(noSerial.message!!.startsWith("missing serial number"), noSerial.message)

        assertFailsWith<FeatureKeyException> {
            FeatureKey(featureKeyFile(valid.map { if (it.first == "feature-key-version") it.first to "1" else it }), publicKey)
        }
    }
}
