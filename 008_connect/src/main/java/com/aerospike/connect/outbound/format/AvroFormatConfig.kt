/*
 * Holds an Avro schema given either as inline text or as a file and checks the source before use.
 * validateSchema requires exactly one source, requires a given file to be readable, and requires
 * the text to parse. Subclasses read the text through schemaJson. schemaJson is computed once on
 * first use, so later edits to the file are not seen.
 */
package com.aerospike.connect.outbound.format

import com.aerospike.connect.io.assertReadable
import java.io.File
import java.nio.charset.Charset
import org.apache.avro.Schema
import org.apache.commons.io.FileUtils

abstract class AvroFormatConfig(
    private val schemaText: String?,
    private val schemaFile: File?,
) {

    protected val schemaJson by lazy {
        schemaText ?: FileUtils.readFileToString(schemaFile, Charset.defaultCharset())
    }

    fun validateSchema() {
        if (schemaText == null && schemaFile == null)
            throw Exception("Have to specify one of schema or schema-file properties.")

        if (schemaText != null && schemaFile != null)
            throw Exception("Only one of schema or schema-file properties allowed.")

        if (schemaFile != null)
            assertReadable(schemaFile, "cannot read schema file $schemaFile")

        // Any parse failure is rethrown as "invalid avro schema", with the parser's exception as
        // the cause.
        try {
            parseSchema(schemaJson)
        } catch (e: Exception) {
            throw Exception("invalid avro schema", e)
        }
    }

    protected fun parseSchema(schema : String): Schema {
        return Schema.Parser().parse(schema)
    }

}
