/*
 * Reads the first line of a file as a password, and throws the given message when a file is null
 * or unreadable.
 */
package com.aerospike.connect.io

import org.apache.commons.io.FileUtils
import java.io.File
import java.nio.charset.Charset

fun File.readPassword(): String {
    val fileContent = FileUtils.readFileToString(this, Charset.defaultCharset())
    // Drops every line break and the text after it, so only the first line remains; "\r\n" goes
    // first so no stray "\r" is left.
    return fileContent.replace("\r\n.*".toRegex(), "").replace("\n.*".toRegex(), "")
}

fun assertReadable(file: File?, error: String) {
    if (file == null || !file.canRead()) {
        throw Exception(error)
    }
}
