/*
 * Turns a status-code spec, either one code such as "404" or a hyphen range such as "200-204",
 * into the set of integer codes it covers. parse sends any text containing a hyphen to parseRange,
 * which splits it and checks each end with parseHttpStatusCode; other text goes to
 * parseHttpStatusCode directly. Every failure ends as an IllegalArgumentException.
 */
package com.aerospike.connect.esp.outbound.config

import javax.inject.Singleton

@Singleton
class HttpStatusCodeParser {
    fun parse(statusCode: String): Set<Int> {
        return if (statusCode.contains(RANGE_SEPARATOR)) {
            parseRange(statusCode)
        } else {
            setOf(parseHttpStatusCode(statusCode))
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun parseRange(statusCodeRange: String): Set<Int> {
        val numbers = statusCodeRange.split(RANGE_SEPARATOR)
        // "200-300-400" splits into three parts and is rejected here, as is any spec with more
        // than one hyphen.
        if (numbers.size != 2) {
            throw IllegalArgumentException(
                "invalid HTTP status range" +
                    " syntax=$statusCodeRange," +
                    " range should be delimited by a single hyphen"
            )
        }

        val start = try {
            parseHttpStatusCode(numbers[0])
        } catch (e: Exception) {
            throw IllegalArgumentException(
                "invalid HTTP status range=$statusCodeRange: ${e.message}",
                e
            )
        }

        val end = try {
            parseHttpStatusCode(numbers[1])
        } catch (e: Exception) {
            throw IllegalArgumentException(
                "invalid HTTP status range=$statusCodeRange: ${e.message}",
                e
            )
        }

        require(start <= end) {
            "invalid HTTP status range=$statusCodeRange," +
                " \"start\"=$start should be <= \"end\"=$end"
        }

        // Inclusive at both ends: "200-204" gives {200, 201, 202, 203, 204}, and "204-204" gives
        // {204}.
        return (start..end).toSet()
    }

    private fun parseHttpStatusCode(code: String): Int {
        val httpStatusCode = try {
            // Trimming lets spaced specs like " 200 - 204 " parse, while an empty side such as in
            // "-204" fails toInt.
            code.trim().toInt()
        } catch (e: Exception) {
            throw IllegalArgumentException("failed to parse HTTP status code=$code", e)
        }

        if (httpStatusCode in HTTP_STATUS_CODE_START..HTTP_STATUS_CODE_END) {
            return httpStatusCode
        } else {
            throw IllegalArgumentException(
                "invalid HTTP status code=$code," +
                    " should be a number between $HTTP_STATUS_CODE_START" +
                    " and $HTTP_STATUS_CODE_END"
            )
        }
    }

    companion object {
        private const val RANGE_SEPARATOR = '-'
        private const val HTTP_STATUS_CODE_START = 100
        private const val HTTP_STATUS_CODE_END = 599
    }
}
