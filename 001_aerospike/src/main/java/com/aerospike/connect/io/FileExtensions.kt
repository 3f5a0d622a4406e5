package com.aerospike.connect.io

import java.io.File
import java.nio.charset.Charset

import org.apache.commons.io.FileUtils

/**
 * @return file content until first new line string
 */
fun File.readPassword(): String = FileUtils.readFileToString(this, Charset.defaultCharset())
    .replace("\r\n.*".toRegex(), "")
    .replace("\n.*".toRegex(), "")


/**
 * Throws for a null file as well as for one that cannot be read.
 */
fun File?.assertReadable(error: String) {
    if (this == null || !this.canRead())
        throw Exception(error)
}

// Top-level forms, for the callers that pass the file as an argument.
@JvmName("readPasswordOf")
fun readPassword(file: File): String = file.readPassword()

/**
 * The distinct JVM names keep these from clashing with the extension functions, which compile to
 * the same static signatures.
 */
@JvmName("assertFileReadable")
fun assertReadable(file: File?, error: String) = file.assertReadable(error)
