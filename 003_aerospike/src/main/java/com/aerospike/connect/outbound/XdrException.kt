/*
 * Carries an Aerospike result code as an exception.
 */
package com.aerospike.connect.outbound

class XdrException(val resultCode: UByte) : Exception("Aerospike result code - $resultCode")
