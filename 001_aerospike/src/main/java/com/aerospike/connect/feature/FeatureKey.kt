/*
 * Loads a text feature key, checks its ECDSA signature with a fixed or caller-supplied public key,
 * and records the features it enables. Construction does all the work: the verifier is built from
 * the key, then the reader is parsed into key/value lines up to a signature marker and Base64
 * signature lines up to an end marker. Each parsed pair is also appended to a canonical string,
 * and that string is checked against the signature. The version, serial number and expiry are
 * checked afterwards, and any failure surfaces as FeatureKeyException.
 */
package com.aerospike.connect.feature

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.LineNumberReader
import java.io.Reader
import java.io.StringReader
import java.net.URL
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.Security
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Base64
import java.util.Date
import java.util.HashMap
import java.util.regex.Pattern

import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * verifies the signature of a feature key and exposes the supported features
 */
class FeatureKey private constructor(input: Reader, val path: String, keyBase64: String, private val keyVersion: Int) {

    /**
     * Wraps the caller's reader so error messages can report how many lines have been read; the
     * init block parses from this reader, not from the raw input.
     */
    private val lines: LineNumberReader = LineNumberReader(input)
    /**
     * Holds every key that is not one of the reserved header keys; only its key set is consulted.
     */
    private val features = HashMap<String, String>()
    /**
     * Grows as pairs are parsed, in file order, and is the exact text the signature must cover.
     */
    private val signedContent = StringBuffer()
    /**
     * Concatenates the non-empty signature lines without separators to form one Base64 string.
     */
    private val signature = StringBuffer()
    /**
     * Declared before the init block, so it is ready before process() runs; a bad key fails
     * construction before any input is read.
     */
    private val sigVerifier: Signature = initSignatureVerifier(keyBase64)
    var featureKeyVersion = 0
        private set
    var serialNumber = 0
        private set
    var validUntil: Date? = null
        private set

    /**
     * loads the specified feature key
     *
     * @param url the URL of the feature key
     * @throws FeatureKeyException if the feature key could not be loaded or is invalid
     */
    constructor(url: URL) : this(InputStreamReader(url.openStream()), url.toString(), PROD_KEY, PROD_KEY_VERSION) {}

    /**
     * loads the specified feature key
     *
     * @param file the feature key file
     * @throws FeatureKeyException if the feature key could not be loaded or is invalid
     */
    constructor(file: File) : this(FileReader(file), file.path, PROD_KEY, PROD_KEY_VERSION) {}

    /**
     * creates a feature key from the specified contents
     *
     * @param contents the feature key contents
     * @param pubKeyBase64 the base64 encoded public key to verify the signature
     * @throws FeatureKeyException if the feature key could not be loaded or is invalid
     */
    constructor(contents: String, pubKeyBase64: String) : this(StringReader(contents), "<String contents>", pubKeyBase64, TEST_KEY_VERSION) {}
    /**
     * checks whether the specified feature is enabled
     *
     * @param feature the name of the feature
     * @return true if the feature is enabled
     */
    fun featureEnabled(feature: String): Boolean {
        // Only presence matters, so a feature listed with any value counts as enabled.
        return features.containsKey(feature)
    }

    @Throws(FeatureKeyException::class)
    private fun initSignatureVerifier(keyBase64: String): Signature {
        try {
            // The provider name "BC" resolves because the companion's init block registers
            // BouncyCastle when the class is loaded.
            val keyFactory = KeyFactory.getInstance("ECDSA", "BC")
            val pubKeyBytes = Base64.getDecoder().decode(keyBase64)
            val pubKeySpec = X509EncodedKeySpec(pubKeyBytes)
            val pubKey = keyFactory.generatePublic(pubKeySpec)
            val ecdsaSign = Signature.getInstance("SHA256withECDSA", "BC")
            ecdsaSign.initVerify(pubKey)
            return ecdsaSign
        } catch (e: NoSuchAlgorithmException) {
            throw FeatureKeyException(e, "failed to initialize public key for feature key verification")
        } catch (e: NoSuchProviderException) {
            throw FeatureKeyException(e, "failed to initialize public key for feature key verification")
        } catch (e: InvalidKeySpecException) {
            throw FeatureKeyException(e, "failed to initialize public key for feature key verification")
        } catch (e: InvalidKeyException) {
            throw FeatureKeyException(e, "failed to initialize public key for feature key verification")
        }
    }

    @Throws(FeatureKeyException::class, IOException::class)
    private fun process(contents: BufferedReader) {
        parse(contents)
        verifySignature()
        checkMandatory()
        checkExpiration()
    }

    @Throws(FeatureKeyException::class, IOException::class)
    private fun parse(contents: BufferedReader) {
        parseFeatureKeys(contents)
        parseSignature(contents)
    }

    @Throws(FeatureKeyException::class, IOException::class)
    private fun parseFeatureKeys(reader: BufferedReader) {
        // The header section ends at end of input or at the signature marker; reaching end of
        // input here is not an error, but parseSignature will then fail.
        while (true) {
            var line: String = reader.readLine() ?: return
            // The marker is compared before trim(), so it must match the whole line exactly, with
            // no spaces or trailing comment.
            if (line == SIGNATURE_START) {
                return
            }
            line = trim(line)
            if (line.isEmpty()) {
                /* skip empty lines */
            } else {
                parseKeyValue(line)
            }
        }
    }

    @Throws(FeatureKeyException::class, IOException::class)
    private fun parseSignature(reader: BufferedReader) {
        while (true) {
            // Missing the end marker is a hard error, since the signature would be incomplete.
            var line: String = reader.readLine()
                ?: throw FeatureKeyException("malformed signature in %s, line %d", path, lineNumber())
            if (line == SIGNATURE_END) {
                return
            }
            line = trim(line)
            if (line.isEmpty()) {
                /* skip empty lines */
            } else {
                signature.append(line)
            }
        }
    }

    @Throws(FeatureKeyException::class, IOException::class)
    private fun parseKeyValue(line: String) {
        // Splits on runs of the blank characters in SPACE, and exactly two tokens are required, so
        // "gold 1" is accepted while "gold" or "gold 1 x" is rejected.
        val kv = SPACE.split(line)
        if (kv.size != 2) {
            throw FeatureKeyException("invalid key value pair in %s, line %d", path, lineNumber())
        }
        val key = kv[0]
        val value = kv[1]
        // Runs before addToContents, so a rejected value throws before it reaches the signed text.
        processFeature(key, value)
        addToContents(key, value)
    }

    @Throws(FeatureKeyException::class)
    private fun processFeature(key: String, value: String) {
        try {
            when (key) {
                "serial-number" -> serialNumber = value.toInt()
                "feature-key-version" -> {
                    // The version must equal the one tied to the verifying key: 1 for the built-in
                    // key and -99 for keys passed with string contents.
                    featureKeyVersion = value.toInt()
                    if (featureKeyVersion != keyVersion) {
                        throw FeatureKeyException(
                            "Invalid feature key version in %s: expected %d, found %d",
                            path, keyVersion, featureKeyVersion
                        )
                    }
                }
                "valid-until-date" -> validUntil = DATE_FORMAT.parse(value)
                "valid-until-version" -> {
                }
                else -> features.put(key, value)
            }
        } catch (e: NumberFormatException) {
            throw FeatureKeyException(
                e, "invalid value %s for feature %s in %s, line %d", value, key,
                path, lineNumber()
            )
        } catch (e: ParseException) {
            throw FeatureKeyException(
                e, "invalid value %s for feature %s in %s, line %d", value, key,
                path, lineNumber()
            )
        }
    }

    private fun trim(line: String): String {
        // Everything from the first '#' onward is dropped first, so "  gold 1 # note" becomes "
        // gold 1 " before the edges are trimmed.
        val s = COMMENT.matcher(line).replaceFirst("")
        var startIdx = 0
        var endIdx = s.length - 1
        var trimStart = false
        // Advances startIdx past leading characters at or below ' ', then walks endIdx back over
        // trailing ones; "  gold 1 " ends with startIdx 2 and endIdx 7, giving "gold 1".
        while (startIdx <= endIdx) {
            val idx = if (!trimStart) startIdx else endIdx
            val ch = s[idx]
            val match = ch <= ' '
            if (!trimStart) {
                if (!match) {
                    trimStart = true
                } else {
                    startIdx += 1
                }
            } else {
                if (!match) {
                    break // end of trimmed
                }
                endIdx -= 1
            }
        }
        // A line that is blank or all comment leaves endIdx at startIdx - 1, which yields an empty
        // string that the callers skip.
        return s.subSequence(startIdx, endIdx + 1).toString()
    }

    private fun addToContents(key: String, value: String) {
        // Each pair becomes key$value$, so "serial-number 42" followed by "gold 1" signs the text
        // "serial-number$42$gold$1$".
        signedContent.append(key).append('$').append(value).append('$')
    }

    @Throws(FeatureKeyException::class)
    private fun verifySignature() {
        if (!verifySignature(signedContent.toString(), signature.toString())) {
            throw FeatureKeyException("invalid feature key signature in %s", path)
        }
    }

    // the decoded signature ends with a '$'-separated suffix, which is stripped off
    @Throws(FeatureKeyException::class)
    private fun decodeSig(sigBase64: String): ByteArray {
        val sig = Base64.getDecoder().decode(sigBase64)
        // Scans back to the last '$' byte in the decoded signature; the bytes before it are the
        // signature proper.
        var idx = sig.size - 1
        while (idx >= 0 && sig[idx] != '$'.toByte()) {
            idx--
        }
        // Rejects both a missing '$' (idx -1) and one at position 0, which would leave no
        // signature bytes.
        if (idx <= 0) {
            throw FeatureKeyException("invalid signature format in %s", path)
        }
        return Arrays.copyOfRange(sig, 0, idx)
    }

    @Throws(FeatureKeyException::class)
    private fun checkMandatory() {
        // Zero is the field's initial value, so a missing line and an explicit 0 are both
        // rejected.
        if (featureKeyVersion == 0) {
            throw FeatureKeyException("missing feature key version in %s", path)
        }
        if (serialNumber == 0) {
            throw FeatureKeyException("missing serial number in %s", path)
        }
    }

    @Throws(FeatureKeyException::class)
    private fun checkExpiration() {
        if (validUntil == null) {
            return
        }
        val now = System.currentTimeMillis()
        // 86400000 ms is one day, so a key is rejected if its date falls within the next 24 hours,
        // not only once it has passed.
        if (validUntil!!.before(Date(now + 86400000))) {
            throw FeatureKeyException("feature key expired in %s", path)
        }
    }

    private fun lineNumber(): Int {
        return lines.lineNumber
    }

    @Throws(FeatureKeyException::class)
    internal fun verifySignature(text: String, sigBase64: String): Boolean {
        // Kotlin's toByteArray() encodes as UTF-8, so the bytes fed to the verifier do not depend
        // on the platform charset.
        val plain = text.toByteArray()
        val sigBytes = decodeSig(sigBase64)
        return try {
            sigVerifier.update(plain)
            // verify() also resets the shared Signature object, so the instance can check again
            // without being re-initialised.
            sigVerifier.verify(sigBytes)
        } catch (e: SignatureException) {
            throw FeatureKeyException(e, "unable to verify signature in %s", path)
        }
    }

    /**
     * @return the signed contents
     */
    internal fun getSignedContent(): String {
        return signedContent.toString()
    }

    companion object {
        init {
            // Runs once when the class is initialised, before any instance can be built, so every
            // "BC" lookup in initSignatureVerifier can find the provider.
            Security.addProvider(BouncyCastleProvider())
        }

        /**
         * Base64 X.509 public key used by the URL and File constructors.
         */
        private const val PROD_KEY =
            "MIH1MIGuBgcqhkjOPQIBMIGiAgEBMCwGByqGSM49AQECIQD////////////////////////////////////+///8LzAGBAEABAEHBEEEeb5mfvncu6xVoGKVzocLBwKb/NstzijZWfKBWxb4F5hIOtp3JqPEZV2k+/wOEQio/Re0SKaFVBmcR9CP+xDUuAIhAP////////////////////66rtzmr0igO7/SXozQNkFBAgEBA0IABLX27tWRnj30mLpNc7kzfu5vzHI9NbZBoIRn4m3vFx3upT4MKwVKi+qX5x8i6l7HISTZPxPMDxY8oyiQJXXWs4A="
        private const val PROD_KEY_VERSION = 1
        private const val TEST_KEY_VERSION = -99
        private val SPACE = Pattern.compile("[ \\t\\f\\v]+")
        private val COMMENT = Pattern.compile("#.*")
        private const val SIGNATURE_START = "----- SIGNATURE ------------------------------------------------"
        private const val SIGNATURE_END = "----- END OF SIGNATURE -----------------------------------------"
        /**
         * Parses valid-until-date values as year-month-day, for example 2030-01-31.
         */
        private val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd")
    }

    /**
     * loads the specified feature key
     *
     * @param input the Reader for the feature key
     * @param path the path of the feature key
     * @param keyBase64 Base64 key
     * @param keyVersion key version
     * @throws FeatureKeyException if the feature key could not be loaded or is invalid
     */
    init {
        try {
            // Because this init block comes after all the property initializers, the fields it
            // fills, such as features, signedContent and signature, already exist when parsing
            // starts.
            process(lines)
        } catch (e: IOException) {
            // Read failures from the underlying stream are rewrapped so callers only need to
            // handle FeatureKeyException.
            throw FeatureKeyException(e, "unable to read feature key from %s", this.path)
        }
    }
}
