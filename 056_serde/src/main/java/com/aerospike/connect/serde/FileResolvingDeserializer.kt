/*
 * Reads the current value as a tree and, when it is a string, lets the injected FilePathResolver
 * turn it into a [File].
 */
package com.aerospike.connect.serde

import com.aerospike.connect.io.FilePathResolver
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.TextNode
import java.io.File

/**
 * Translates a path string to a [File].
 */
class FileResolvingDeserializer(
    private val filePathResolver: FilePathResolver
) : JsonDeserializer<File>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): File {
        val oc = p.codec
        val node = oc.readTree<JsonNode?>(p)
        // Any other node kind, such as a number, object or array, fails with a plain Exception.
        if (node is TextNode) {
            return filePathResolver.resolve(node.asText())
        }
        throw Exception("expected file path")
    }
}
