/*
 * Reads a file path from the JSON value, checks that the file is readable, then parses that file
 * with the same codec into a string-keyed map. This map becomes the imported provider
 * configuration.
 */
package com.aerospike.connect.jms.config

import com.aerospike.connect.io.assertReadable
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import java.io.File
import java.io.FileInputStream

class ImportConfigurationFileDeserializer
    : StdDeserializer<Map<String, Any>>(Map::class.java) {

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Map<String, Any> {
        val oc = p.codec
        val file = oc.readValue(p, File::class.java)
        file.assertReadable("cannot read jms configuration file $file")
        val stream = FileInputStream(file)
        // The use block closes the stream even when parsing throws, and the return inside it
        // leaves deserialize directly.
        stream.use {
            val fileJsonParser = oc.factory.createParser(stream)
            @Suppress("UNCHECKED_CAST")
            return oc.readValue(fileJsonParser, Map::class.java) as Map<String, Any>
        }
    }
}
