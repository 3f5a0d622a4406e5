/*
 * Exception that carries an Aerospike result code and shows it in its message.
 */
package com.aerospike.connect.outbound

class XdrException private constructor(
  val resultCode: UByte
) : Exception("Aerospike result code - $resultCode")
