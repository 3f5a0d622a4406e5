/*
 * Parses a time-to-live text such as "30", "5m", "-1" or "2.5h" into whole seconds. It reads, in
 * order: optional leading whitespace, one optional '-', digits with an optional decimal part, at
 * most one unit letter (s, m, h or d in either case), then optional trailing whitespace. The unit
 * multiplies the number, the sign is applied last, and the result must lie between -2 and MAX_TTL.
 * Any malformed text throws IllegalArgumentException.
 */
package com.aerospike.connect.aerospike.parser

import javax.inject.Singleton

import mu.KLogger
import mu.KotlinLogging

@Singleton
class TtlParser {

    fun parse(ttl: String): Int {
        val ttlCharArray = ttl.toCharArray()

        var idx = 0
        while (idx < ttlCharArray.size && ttlCharArray[idx].isWhitespace()) {
            idx++
        }
        // Empty or all-whitespace input has nothing to parse.
        if (idx == ttlCharArray.size) {
            throw IllegalArgumentException("blank ttl")
        }

        var sign = 1
        if (ttlCharArray[idx] == '-') {
            sign = -1
            idx++
        }

        var base = 0
        while (idx < ttlCharArray.size) {
            // The first character that is neither a digit nor '.' ends the number and is read
            // below as the unit.
            if (!ttlCharArray[idx].isDigit() && ttlCharArray[idx] != '.') {
                break
            }

            if (ttlCharArray[idx] == '.') {
                try {
                    // The number up to the unit is parsed here, sign included;
                    // the sign is applied again below, so cancel it out.
                    var end = idx
                    while (end < ttlCharArray.size && (ttlCharArray[end].isDigit() || ttlCharArray[end] == '.')) {
                        end++
                    }
                    // The fraction is truncated before the unit is applied, so "1.5m" gives base 1
                    // and a result of 60, not 90.
                    base = ttl.substring(0, end).toDouble().toInt() * sign
                    idx = end
                    break
                } catch (e: Exception) {
                    throw IllegalArgumentException("invalid ttl $ttl", e)
                }
            }
            base *= 10
            base += (ttlCharArray[idx] - '0')
            idx++
        }

        // With no character left after the number, seconds are assumed.
        val multiplier = if (idx < ttlCharArray.size) {
            val unit = ttlCharArray[idx]
            idx++
            when (unit) {
                's', 'S' -> 1
                'm', 'M' -> 60
                'h', 'H' -> 3600
                'd', 'D' -> 86400
                else -> {
                    // A space straight after the number, as in "5 ", counts as seconds.
                    if (unit.isWhitespace()) {
                        1
                    } else {
                        log.debug { "invalid ttl $ttl" }
                        throw IllegalArgumentException("invalid ttl $ttl")
                    }
                }
            }
        } else {
            1
        }

        var ttlInt = base * multiplier

        while (idx < ttlCharArray.size && ttlCharArray[idx].isWhitespace()) {
            idx++
        }
        // Anything left after the unit, such as the second 'm' in "5mm", is rejected.
        if (idx != ttlCharArray.size) {
            log.debug { "invalid ttl $ttl" }
            throw IllegalArgumentException("invalid ttl $ttl")
        }

        // The sign is applied after the multiplier, so "-1" stays -1, while "-1m" becomes -60 and
        // fails the lower bound.
        ttlInt *= sign

        if (ttlInt > MAX_TTL) {
            log.debug { "ttl $ttl should be <= ${MAX_TTL}" }
            throw IllegalArgumentException("ttl should be <= $MAX_TTL")
        }
        if (ttlInt < -2) {
            log.debug { "ttl $ttl should be >= -2" }
            throw IllegalArgumentException("ttl should be >= -2")
        }
        return ttlInt
    }

    companion object {
        val log: KLogger = KotlinLogging.logger {}
        /**
         * 315,360,000 seconds.
         */
        const val MAX_TTL: Int = 10 * 365 * 86400 // 10 years
    }
}
