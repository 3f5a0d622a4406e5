package com.aerospike.connect.tls.cert

import java.security.cert.CertificateParsingException
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.regex.Pattern

/**
 * A certificate is accepted if any one allowed name matches. An empty set accepts nothing, and "*"
 * accepts any certificate without reading it.
 */
class CertificateIdentityVerifier(allowedPeerNames: Set<String>) {
    private val allowedPeerNames = allowedPeerNames.toTypedArray()

    private fun verifyAsIpAddress(host: String): Boolean {
        // Only the shape is checked and the whole string must match, so "1.2.3" or ":" counts as
        // an IP form and is compared against IP alt names, never DNS names.
        return VERIFY_AS_IP_ADDRESS.matcher(host).matches()
    }

    /**
     * Verifies the certificate against the allowed peer names.
     *
     * @param certificate The certificate to verify.
     * @return True if the certificate is valid, false otherwise.
     */
    fun verify(certificate: X509Certificate): Boolean {
        for (peerName in allowedPeerNames) {
            if (verifyPeerName(peerName, certificate)) {
                return true
            }
        }
        return false
    }

    /**
     * Verifies the peer name against the certificate.
     *
     * @param peerName        Name to verify.
     * @param certificate     The certificate to verify.
     * @return True if the certificate is valid, false otherwise.
     */
    private fun verifyPeerName(peerName: String, certificate: X509Certificate): Boolean {
        return when {
            matchesAny(peerName) -> true
            verifyAsIpAddress(peerName) -> verifyIpAddress(peerName, certificate)
            else -> verifyHostname(peerName, certificate)
        }
    }

    private fun matchesAny(peerName: String): Boolean {
        return peerName == ANY_PEER_WILDCARD
    }

    /**
     * Verifies the IP address against the certificate.
     *
     * @param ipAddress  The IP address to verify.
     * @param certificate The certificate to verify.
     * @return True if the certificate is valid, false otherwise.
     */
    private fun verifyIpAddress(ipAddress: String, certificate: X509Certificate): Boolean {
        for (altName in getSubjectAltNames(certificate, ALT_IPA_NAME)) {
            // IP names are compared as text, ignoring case, with no address parsing, so different
            // spellings of one address do not match.
            if (ipAddress.equals(altName, ignoreCase = true)) {
                return true
            }
        }
        return false
    }

    /**
     * Verifies the hostname against the certificate.
     *
     * @param hostname  The hostname to verify.
     * @param certificate The certificate to verify.
     * @return True if the certificate is valid, false otherwise.
     */
    private fun verifyHostname(hostname: String, certificate: X509Certificate): Boolean {
        val normalizedHostname = hostname.lowercase(Locale.US)

        // First try the Subject CN
        val subjectDN = certificate.subjectDN.name
        // Takes the first CN attribute at the start of the DN or after a comma; its value runs up
        // to the next comma.
        val cn = Regex("(?:^|,\\s*)CN=([^,]+)").find(subjectDN)?.groupValues?.get(1)
        // The CN is tried before DNS alt names, and either one matching is enough.
        if (cn != null && verifyHostname(normalizedHostname, cn)) {
            return true
        }

        // Then try Subject Alternative Names (DNS)
        val altNames = getSubjectAltNames(certificate, ALT_DNS_NAME)
        for (altName in altNames) {
            if (verifyHostname(normalizedHostname, altName)) {
                return true
            }
        }

        return false
    }

    private fun getSubjectAltNames(certificate: X509Certificate, type: Int): List<String> {
        val result = mutableListOf<String>()
        try {
            // A certificate without the alt-name extension yields an empty list, and a parsing
            // failure is treated the same way.
            val subjectAlternativeNames = certificate.subjectAlternativeNames ?: return emptyList()
            for (subjectAltName in subjectAlternativeNames) {
                // Each entry is a [type, value] pair; shorter entries are skipped.
                if (subjectAltName == null || subjectAltName.size < 2) {
                    continue
                }
                val altNameType = subjectAltName[0] as Int
                if (altNameType == type) {
                    val altName = subjectAltName[1] as String?
                    if (altName != null) {
                        result.add(altName)
                    }
                }
            }
            return result
        } catch (e: CertificateParsingException) {
            return emptyList()
        }
    }

    /**
     * Verifies the hostname against a certificate name.
     *
     * @param hostname The hostname to verify.
     * @param pattern The certificate name (potentially containing wildcards).
     * @return True if the hostname matches the pattern.
     */
    private fun verifyHostname(hostname: String, pattern: String): Boolean {
        // Exact match
        if (hostname == pattern) {
            // The caller has already lowercased the hostname but not the pattern, so this is
            // case-sensitive; the later comparison lowercases the pattern.
            return true
        }

        // Immediate fail on empty strings or invalid usage
        if (hostname.isEmpty() || hostname.startsWith(".") || hostname.endsWith("..")) {
            return false
        }
        if (pattern.isEmpty() || pattern.startsWith(".") || pattern.endsWith("..")) {
            return false
        }

        // Ensure they end with a dot for matching purposes
        val hnDot = if (hostname.endsWith(".")) hostname else "$hostname."
        // Both get a trailing dot so "a.com" and "a.com." compare equal.
        val patternDot = if (pattern.endsWith(".")) pattern else "$pattern."
        val patternDotLower = patternDot.lowercase(Locale.US)

        // Check for wildcard
        if (!patternDotLower.contains("*")) {
            // Without wildcard, they must be equal (ignoring trailing dots)
            return hnDot == patternDotLower
        }

        // Wildcard support: strictly supports only the first label being a wildcard
        // e.g., *.example.com
        if (patternDotLower.startsWith("*.") && patternDotLower.indexOf('*', 1) == -1) {
            // Check if hostname is long enough to potentially match
            if (hnDot.length < patternDotLower.length) {
                // The wildcard must cover at least one character: "x.foo.com." (10 chars) passes
                // against "*.foo.com." (10), while "foo.com." (8) fails.
                return false
            }

            // "*." pattern case (matches nothing)
            if ("*." == patternDotLower) {
                return false
            }

            // Verify suffix match (everything from the first dot in pattern)
            // e.g. pattern "*.foo.com." -> suffix ".foo.com."
            val suffix = patternDotLower.substring(1)

            // Must end with the suffix
            if (!hnDot.endsWith(suffix)) {
                return false
            }

            // The wildcard part of the hostname (everything before the suffix) must not contain dots,
            // preventing *.example.com from matching 1.2.example.com
            val suffixStartIndexInHostname = hnDot.length - suffix.length

            val lastDotBeforeSuffixIndex = if (suffixStartIndexInHostname > 0) {
                // Searches for a dot strictly before the suffix start. For "a.b.foo.com." the
                // suffix ".foo.com." starts at index 3, and the dot at index 1 makes it fail, so
                // the wildcard spans one label only.
                hnDot.lastIndexOf('.', suffixStartIndexInHostname - 1)
            } else {
                -1
            }

            // If there's a dot in the part that matches the wildcard, it's a mismatch
            return lastDotBeforeSuffixIndex == -1
        }

        // Other wildcard patterns (e.g. wildcards in the middle) are not supported
        return false
    }


    companion object {

        /**
         * The ANY_PEER_WILDCARD matches any peer name.
         */
        private const val ANY_PEER_WILDCARD = "*"

        /** Either an IPv6-like form (hexadecimal digits, colons or periods)
         * or an IPv4-like form (digits and dots)
         */
        private val VERIFY_AS_IP_ADDRESS = Pattern.compile("([0-9a-fA-F]*:[0-9a-fA-F:.]*)|([\\d.]+)")

        /**
         * X.509 GeneralName type codes: 2 is dNSName and 7 is iPAddress.
         */
        private const val ALT_IPA_NAME = 7
        private const val ALT_DNS_NAME = 2
    }
}
