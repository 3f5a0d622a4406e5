/*
 * Builds a record parser that reads from the given input stream.
 */
package com.aerospike.connect.outbound.parser

import java.io.InputStream

interface RecordParserFactory {
    fun create(input: InputStream) : RecordParser
}
