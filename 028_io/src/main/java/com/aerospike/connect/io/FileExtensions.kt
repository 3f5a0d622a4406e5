/*
 * Extracts the first line of a secret file, and rejects a file that is null or unreadable with an
 * exception carrying the given message.
 */
package com.aerospike.connect.io

import java.io.File
import java.nio.charset.Charset

import org.apache.commons.io.FileUtils

/**
 * Drops every line break and the text after it, so "secret\nextra" yields "secret".
 */
fun File.readPassword(): String =
        FileUtils.readFileToString(this, Charset.defaultCharset())
            .replace("\r\n.*".toRegex(), "")
            .replace("\n.*".toRegex(), "")

fun assertReadable(file: File?, error: String) {
    if (file != null && file.canRead()) {
        return
    }
    throw Exception(error)
}
