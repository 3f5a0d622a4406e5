package com.aerospike.connect.handler

import com.aerospike.connect.data.XdrRecordMetadata

import java.io.InputStream

/**
 * Interface for handlers
 */
interface NonStreamingContentHandler {

  /**
   * Parser for AS XDR records
   * @param inputStream Stream of bytes representing the data part of an XDR record
   * @param xdrRecordMetadata The metadata for the XDR data part
   */
  @Throws(ContentHandlerException::class)
  fun parse(inputStream: InputStream, xdrRecordMetadata: XdrRecordMetadata): Unit
}
