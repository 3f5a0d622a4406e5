/*
 * Converts TTL text into a whole number of seconds in one pass over the characters. The shared
 * index i is advanced and checked by the local helpers. The steps run in order: leading blanks, an
 * optional minus, integer and fraction digits, one unit or whitespace character, trailing blanks,
 * then range checks, with any failure throwing IllegalArgumentException.
 */
package com.aerospike.connect.aerospike.parser

import com.aerospike.connect.logging.KLogger
import com.aerospike.connect.logging.KotlinLogging

import jakarta.inject.Singleton

// Supports ttl strings with the following format:
//  number - e.g. '44', '44.1', '-1'
//  whitespace + number + optional duration unit + whitespace - e.g. ' 44h ', '44d '
//  duration unit - one of 'D', 'd', 'H', 'h', 'M', 'm', 'S', 's'
//  Valid ttl must be between -2 and 315360000 - anything else is invalid
@Singleton
class TtlParser {

    companion object {
        val log: KLogger = KotlinLogging.logger {}
        const val MAX_TTL = 315360000
    }

    @Throws(IllegalArgumentException::class)
    fun parse(ttl: String): Int {
        var i = 0
        val s = ttl.toCharArray()

        fun skipWhitespace() {
            while (i < s.size && s[i].isWhitespace()) {
                i++
            }
        }

        fun expectEndOfString() {
            if (i != s.size) {
                log.debug { "invalid ttl $ttl" }
                throw IllegalArgumentException("invalid ttl $ttl")
            }
        }

        skipWhitespace()

        if (i == s.size) {
            throw IllegalArgumentException("blank ttl")
        }

        var sign = 1
        if (s[i] == '-') {
            sign = -1
            i++
        }

        var num = 0
        var fraction = 0.0
        // Integer digits build num. At the first '.', the dot and the digits after it become
        // fraction and the loop stops, so "1.5" gives num 1 and fraction 0.5.
        while (i < s.size && (s[i].isDigit() || s[i] == '.')) {
            if (s[i] == '.') {
                var end = i + 1
                while (end < s.size && s[end].isDigit()) {
                    end++
                }
                fraction = ("0" + ttl.substring(i, end)).toDouble()
                i = end
                break
            }
            num *= 10
            num += s[i] - '0'
            i++
        }

        val multiplier = if (i < s.size) {
            // Only one character is consumed here, so whitespace between the number and the unit
            // fails: "44 h" takes ' ' as seconds, then expectEndOfString finds 'h' left over.
            when (val unit = s[i++]) {
                'D', 'd' -> 60 * 60 * 24
                'H', 'h' -> 60 * 60
                'M', 'm' -> 60
                'S', 's' -> 1
                else -> {
                    // Whitespace after the number means no unit, i.e. seconds.
                    if (!unit.isWhitespace()) {
                        log.debug { "invalid ttl $ttl" }
                        throw IllegalArgumentException("invalid ttl $ttl")
                    }
                    1
                }
            }
        } else {
            1
        }

        // The fraction is applied before truncation toward zero, so "1.5h" is 1.5 * 3600 = 5400
        // and "44.9" becomes 44.
        num = ((num + fraction) * multiplier).toInt()

        skipWhitespace()
        expectEndOfString()

        // The sign is applied after scaling, so the range checks see the final value: "-1d"
        // becomes -86400 and fails the >= -2 check.
        num *= sign

        if (num > MAX_TTL) {
            log.debug { "ttl $ttl should be <= $MAX_TTL" }
            throw IllegalArgumentException("ttl should be <= $MAX_TTL")
        }
        if (num < -2) {
            log.debug { "ttl $ttl should be >= -2" }
            throw IllegalArgumentException("ttl should be >= -2")
        }

        return num
    }
}
