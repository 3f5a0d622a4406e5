/*
 * One-method contract for adding a value to a container context.
 */
package com.aerospike.connect.handler

interface ListMapContext {
    fun addValue(value: Any?)
}
