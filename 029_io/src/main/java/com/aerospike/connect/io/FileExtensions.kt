package com.aerospike.connect.io

import java.io.File
import java.nio.charset.Charset

import org.apache.commons.io.FileUtils

fun File.readPassword() =
    // keep only the first line, dropping everything from the first line break on
    FileUtils.readFileToString(this, Charset.defaultCharset())
        .replace("\r\n.*".toRegex(), "").replace("\n.*".toRegex(), "")

/**
 * A null receiver counts as unreadable, so both cases throw with the given message.
 */
fun File?.assertReadable(error: String) {
    if (this == null || !canRead())
        throw Exception(error)
}
