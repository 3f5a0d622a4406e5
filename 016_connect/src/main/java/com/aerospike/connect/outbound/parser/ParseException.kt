/*
 * Exception for parse failures, carrying a message, a cause, or both.
 */
package com.aerospike.connect.outbound.parser

open class ParseException : Exception {
    /**
     * Only subclasses may create one without message or cause.
     */
    protected constructor() : super()

    constructor(message: String) : super(message)

    constructor(cause: Throwable) : super(cause)

    constructor(message: String, cause: Throwable) : super(message, cause)

    companion object {
        private const val serialVersionUID: Long = 7426480232633514928L
    }
}
