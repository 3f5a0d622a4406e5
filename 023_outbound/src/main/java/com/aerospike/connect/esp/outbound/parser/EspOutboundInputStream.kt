/*
 * Emits one byte of value 1, then the bytes of the wrapped stream. The flag httpVersionRead
 * records whether that byte has gone out, so both read methods emit it exactly once before reading
 * the wrapped stream. A separate flag remembers that the wrapped stream has ended, so later reads
 * return -1 without calling it again. mark and reset save and restore the flag together with the
 * wrapped stream's own mark.
 */
package com.aerospike.connect.esp.outbound.parser

import java.io.InputStream

/**
 * Input stream that emits a single leading version byte (value 1) before the
 * bytes of the wrapped TCP record stream.
 */
class EspOutboundInputStream(private val tcpRecordInputStream: InputStream) : InputStream() {

    private var httpVersionRead = false
    private var markedHttpVersionRead = false
    private var tcpRecordInputStreamExhausted = false

    /**
     * The saved state starts as "byte not yet read", so a reset with no earlier mark brings the
     * leading byte back.
     */
    init {
        markedHttpVersionRead = httpVersionRead
    }

    override fun available(): Int {
        return if (!httpVersionRead) {
            // Adds one for the leading byte that is still waiting to be emitted.
            tcpRecordInputStream.available() + 1
        } else {
            tcpRecordInputStream.available()
        }
    }

    override fun read(): Int {
        if (!httpVersionRead) {
            httpVersionRead = true
            return 1
        }
        if (tcpRecordInputStreamExhausted) {
            return -1
        }
        val result = tcpRecordInputStream.read()
        if (result < 0) {
            tcpRecordInputStreamExhausted = true
        }
        return result
    }

    override fun read(b: ByteArray, offset: Int, len: Int): Int {
        if (len <= 0) {
            return 0
        }
        if (!httpVersionRead) {
            httpVersionRead = true
            // Example: with len 10, the leading byte goes to offset and up to 9 wrapped bytes
            // follow, so the result is 10 if all 9 arrive. If the wrapped stream has ended, the
            // result is 1.
            b[offset] = 1
            if (tcpRecordInputStreamExhausted) {
                return 1
            }
            val numRead = if (len > 1) {
                tcpRecordInputStream.read(b, offset + 1, len - 1)
            } else {
                // When len is 1, only the leading byte fits.
                0
            }
            if (numRead < 0) {
                tcpRecordInputStreamExhausted = true
            }
            return if (numRead >= 0) {
                numRead + 1
            } else {
                1
            }
        }
        if (tcpRecordInputStreamExhausted) {
            return -1
        }
        val numRead = tcpRecordInputStream.read(b, offset, len)
        if (numRead < 0) {
            tcpRecordInputStreamExhausted = true
        }
        return numRead
    }

    override fun close() {
        tcpRecordInputStream.close()
    }

    override fun reset() {
        httpVersionRead = markedHttpVersionRead
        tcpRecordInputStream.reset()
        // Recomputed from available(), so a wrapped stream that reports 0 is treated as ended even
        // if more data could still be read.
        tcpRecordInputStreamExhausted = tcpRecordInputStream.available() <= 0
    }

    override fun mark(readlimit: Int) {
        markedHttpVersionRead = httpVersionRead
        // Reduced by one for the leading byte, with a minimum of 1.
        tcpRecordInputStream.mark(if (readlimit > 1) readlimit - 1 else 1)
    }

}
