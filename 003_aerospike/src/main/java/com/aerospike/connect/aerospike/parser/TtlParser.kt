/*
 * Parses a time-to-live string into whole seconds. It accepts optional surrounding whitespace, an
 * optional minus sign, digits with an optional fraction, and an optional unit letter for days,
 * hours, minutes or seconds. Bad input throws IllegalArgumentException and is also logged at debug
 * level. Results must fall between -2 and MAX_TTL.
 */
package com.aerospike.connect.aerospike.parser

import jakarta.inject.Singleton
import mu.KLogger
import mu.KotlinLogging

@Singleton
class TtlParser {
    @Throws(IllegalArgumentException::class)
    fun parse(ttl: String): Int {
        var index = 0
        val chars = ttl.toCharArray()
        while (index < chars.size) {
            if (!chars[index].isWhitespace()) {
                break
            }
            ++index
        }
        if (index == chars.size) {
            throw IllegalArgumentException("blank ttl")
        }
        // Only a leading minus is recognised. In "+5" the digit loop stops at '+', and the unit
        // check then rejects it as an unknown character.
        val sign: Int = if (chars[index] == '-') {
            ++index
            -1
        } else {
            1
        }
        var result = 0
        var fraction = 0.0
        while (index < chars.size) {
            val char = chars[index]
            if (char.isDigit()) {
                result *= 10
                result += char - '0'
                ++index
            } else if (char == '.') {
                var end = index + 1
                while (end < chars.size && chars[end].isDigit()) {
                    ++end
                }
                // A zero is prefixed, so ".5" parses as "0.5" and a lone "." as "0." (0.0).
                // Parsing stops after the fraction, so a second '.' or a unit must come next.
                fraction = ("0" + String(chars, index, end - index)).toDouble()
                index = end
                break
            } else {
                break
            }
        }
        var multiplier: Int
        if (index < chars.size) {
            when (chars[index]) {
                'D', 'd' -> {
                    multiplier = 60 * 60 * 24
                    ++index
                }
                'H', 'h' -> {
                    multiplier = 60 * 60
                    ++index
                }
                'M', 'm' -> {
                    multiplier = 60
                    ++index
                }
                'S', 's' -> {
                    multiplier = 1
                    ++index
                }
                else -> {
                    // Whitespace right after the number, like a string with no unit at all, means
                    // seconds.
                    if (chars[index].isWhitespace()) {
                        multiplier = 1
                    } else {
                        // unknown character
                        log.debug { "invalid ttl $ttl" }
                        throw IllegalArgumentException("invalid ttl $ttl")
                    }
                }
            }
        } else {
            multiplier = 1
        }
        // The fraction is applied before truncation: "1.5h" gives (1 + 0.5) * 3600 = 5400, and
        // "0.9s" gives 0.
        result = ((result + fraction) * multiplier).toInt()
        while (index < chars.size) {
            if (!chars[index].isWhitespace()) {
                // unknown extra characters
                log.debug { "invalid ttl $ttl" }
                throw IllegalArgumentException("invalid ttl $ttl")
            }
            ++index
        }
        // The sign is applied last, so the range checks see the signed value: "-1" passes and
        // "-3s" fails the lower bound.
        result *= sign
        if (result > MAX_TTL) {
            log.debug { "ttl $ttl should be <= $MAX_TTL" }
            throw IllegalArgumentException("ttl should be <= $MAX_TTL")
        }
        if (result < -2) {
            log.debug { "ttl $ttl should be >= -2" }
            throw IllegalArgumentException("ttl should be >= -2")
        }
        return result
    }

    companion object {
        val log: KLogger = KotlinLogging.logger {  }
        /**
         * Ten 365-day years in seconds, 315,360,000.
         */
        const val MAX_TTL = 60 * 60 * 24 * 365 * 10
    }
}
