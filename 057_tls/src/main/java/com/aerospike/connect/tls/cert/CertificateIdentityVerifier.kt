package com.aerospike.connect.tls.cert

import java.security.cert.CertificateParsingException
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.regex.Pattern

/**
 * Class to verify if certificate host name or ip address in allowed list of identities.
 *
 * A peer name of "*" allows any certificate.
 */
class CertificateIdentityVerifier(allowedPeerNames: Set<String>) {
    /**
     * Copied once into an array; verify tries each entry in order and stops at the first match.
     */
    private val allowedPeerNames = allowedPeerNames.toTypedArray()

    companion object {
        // A name counts as an IP address when it has a colon followed only by hex digits, colons
        // or dots, or consists only of digits and dots. Everything else is matched as a host name.
        private val VERIFY_AS_IP_ADDRESS = "([0-9a-fA-F]*:[0-9a-fA-F:.]*)|([\\d.]+)"
            .toPattern()

        // Subject Alternative Names (SANs) in certificates can be IP
        // address. ALT_* constants are the general name types returned by
        // X509Certificate.getSubjectAlternativeNames.
        private const val ALT_DNS_NAME = 2
        // Any peer name wildcard
        private const val ANY_PEER_WILDCARD = "*"
        private const val ALT_IPA_NAME = 7
    }

    /**
     * Returns true if the peer name is an IP address.
     */
    private fun verifyAsIpAddress(host: String): Boolean {
        return VERIFY_AS_IP_ADDRESS.matcher(host).matches()
    }

    /**
     * Verify the given host or ip matches one of configured peer names.
     */
    fun verify(certificate: X509Certificate): Boolean {
        // An empty set never matches; CertificateVerifier skips this class when the set is empty.
        for (peerName in allowedPeerNames) {
            if (verifyPeerName(peerName, certificate)) {
                return true
            }
        }
        return false
    }

    /**
     * Returns true on match of any peer name or subject alt-name of type IP address or dns name.
     */
    private fun verifyPeerName(peerName: String, certificate: X509Certificate): Boolean {
        // A "*" entry accepts the certificate without reading it.
        return if (matchesAny(peerName)) {
            true
        } else if (verifyAsIpAddress(peerName)) {
            verifyIpAddress(peerName, certificate)
        } else {
            verifyHostname(peerName, certificate)
        }
    }

    /**
     * Returns true if the supplied pattern is the match any peer name.
     */
    private fun matchesAny(pattern: String): Boolean {
        return pattern == ANY_PEER_WILDCARD
    }

    /**
     * Returns true if the certificate has given IP address in subject alt-name.
     */
    private fun verifyIpAddress(ipAddress: String, certificate: X509Certificate): Boolean {
        val altIpa = getSubjectAltNames(certificate, ALT_IPA_NAME)
        for (i in altIpa.indices) {
            // Plain text comparison; case is ignored so hex digits in IPv6 addresses match in
            // either case.
            if (ipAddress.equals(altIpa[i], ignoreCase = true)) {
                return true
            }
        }
        return false
    }

    /**
     * Returns true if the certificate has given host name in common name or subject alt-name.
     */
    private fun verifyHostname(hostname: String, certificate: X509Certificate): Boolean {
        val hostnameLc = hostname.lowercase(Locale.US)
        val pattern = certificate.subjectX500Principal.name
        // getName returns the RFC 2253 form, so the first CN value is taken up to the next comma,
        // e.g. "CN=db1.example.com,O=Example" yields "db1.example.com".
        val commonName = pattern.replace("^(.*?,)?CN=([^,]+).*".toRegex(), "$2")
        if (verifyHostname(hostnameLc, commonName)) {
            return true
        }
        // The common name is tried first, then every dNSName alt-name; any one match is enough.
        val altDns = getSubjectAltNames(certificate, ALT_DNS_NAME)
        for (cn in altDns) {
            if (verifyHostname(hostnameLc, cn)) {
                return true
            }
        }
        return false
    }

    /**
     * Returns the subject alt-names from certificate for the given type.
     */
    private fun getSubjectAltNames(certificate: X509Certificate, type: Int): List<String> {
        val result: MutableList<String> = ArrayList()
        try {
            val altNames = certificate.subjectAlternativeNames ?: return emptyList()
            for (o in altNames) {
                // Each entry is a list whose first element is the Integer type and whose second is
                // the value; for DNS and IP types the value is a String.
                val entry = o as List<*>?
                if (entry == null || entry.size < 2) {
                    continue
                }
                val altNameType = entry[0] as Int
                if (altNameType != type) {
                    continue
                }
                val altName = entry[1] as String?
                if (altName != null) {
                    result.add(altName)
                }
            }
            return result
        } catch (e: CertificateParsingException) {
            // An alt-name extension that cannot be parsed counts as having no alt-names, so only
            // the common name can still match.
            return emptyList()
        }
    }

    /**
     * Returns true on host name match with supplied peer name.
     */
    private fun verifyHostname(hostname: String?, pattern: String?): Boolean {
        // Fast path for identical strings before any normalisation.
        if (hostname == pattern) {
            return true
        }
        var hostnameLoc = hostname
        var patternLoc = pattern
        // Basic sanity checks
        if (hostnameLoc == null || hostnameLoc.isEmpty() || hostnameLoc.startsWith(".") ||
            hostnameLoc.endsWith("..")
        ) {
            // Invalid domain name
            return false
        }
        if (patternLoc == null || patternLoc.isEmpty() || patternLoc.startsWith(".") ||
            patternLoc.endsWith("..")
        ) {
            // Invalid pattern/domain name
            return false
        }

        // Normalize hostname and pattern by turning them into absolute domain names if they
        // are not yet absolute. This is needed because server certificates do not normally
        // contain absolute names or patterns, but they should be treated as absolute. At the
        // same time, any hostname presented to this method should also be treated as absolute
        // for the purposes of matching to the server certificate.
        //   www.android.com  matches www.android.com
        //   www.android.com  matches www.android.com.
        //   www.android.com. matches www.android.com.
        //   www.android.com. matches www.android.com
        if (!hostnameLoc.endsWith(".")) {
            hostnameLoc += '.'
        }
        if (!patternLoc.endsWith(".")) {
            patternLoc += '.'
        }
        // hostname and pattern are now absolute domain names.
        patternLoc = patternLoc.lowercase(Locale.US)
        // pattern is now in lower case -- domain names are case-insensitive.
        if (!patternLoc.contains("" + ANY_PEER_WILDCARD)) {
            // Not a pattern, so do exact match
            return hostnameLoc == patternLoc
        }
        // Wildcard pattern

        // WILDCARD PATTERN RULES:
        // 1. Asterisk (*) is only permitted in the left-most domain name label and must be the
        //    only character in that label (i.e., must match the entire left-most label).
        // 2. Asterisk (*) matches one or more characters in the hostname, except also '.' --
        //    label boundaries.
        //    Examples: *.example.com matches bar.example.com but not bar.foo.example.com.
        //              *oo.example.com does not match foo.example.com.
        // 3. Wildcard patterns for single-label domain names are not permitted.
        if (!patternLoc.startsWith("" + ANY_PEER_WILDCARD + ".") ||
            patternLoc.indexOf('*', 1) != -1
        ) {
            // Asterisk (*) is only permitted in the left-most domain name label and must be the
            // only character in that label
            return false
        }

        // Optimization: check whether hostname is too short to match the pattern. hostname must
        // be at least as long as the pattern because asterisk must match the entire left-most
        // label and hostname starts with a non-dot character.
        // If the pattern is "*.android.com" then hostname must also be at least
        // "a.android.com" because asterisk may match only one or more characters.
        if (hostnameLoc.length < patternLoc.length) {
            return false
        }
        // If there is just a wildcard in the pattern then we have already ensured above that
        // pattern overall is valid (and will match almost any other hostname).
        // This avoids issues with pattern.substring(1) below.
        if ("" + ANY_PEER_WILDCARD + "." == patternLoc) {
            return false
        }

        // Optimization: check whether hostname ends with the pattern.
        val suffix = patternLoc.substring(1) // e.g. ".example.com."
        // E.g. pattern "*.example.com." gives suffix ".example.com."; "bar.example.com." ends with
        // it, "bar.example.org." does not.
        if (!hostnameLoc.endsWith(suffix)) {
            return false // hostname does not end with pattern
        }

        // hostname ends with suffix
        // hostname starts with at least one character
        // hostname contains at least two labels

        // Ensure that the left-most label of hostname matches asterisk -- i.e. contains no dots.
        // Check from start of hostname up to start of suffix.
        val suffixStartIndexInHostname = hostnameLoc.length - suffix.length
        // For suffix ".example.com." (13 chars): "bar.example.com." (16) gives index 3 and has no
        // dot in "bar", so it matches; "a.bar.example.com." gives index 5 with a dot at 1, so it
        // fails.
        if (suffixStartIndexInHostname > 0 &&
            hostnameLoc.lastIndexOf('.', suffixStartIndexInHostname - 1) != -1
        ) {
            // A dot (.) was found between start of hostname and start of suffix
            return false
        }

        // All checks passed
        return true
    }
}
