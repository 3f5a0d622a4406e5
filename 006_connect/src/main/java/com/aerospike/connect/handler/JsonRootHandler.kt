/*
 * Single-callback contract handed to JSON contexts when they are created.
 */
package com.aerospike.connect.handler

interface JsonRootHandler {
    fun endContext()
}
