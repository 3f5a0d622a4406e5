/*
 * Checked exception that ContentHandler callbacks declare with @Throws, whose constructors pass an
 * optional message and cause to Exception.
 */
package com.aerospike.connect.handler

class ContentHandlerException : Exception {
    constructor() : super()

    constructor(message: String) : super(message)

    constructor(cause: Throwable) : super(cause)

    constructor(message: String, cause: Throwable) : super(message, cause)

    companion object {
        private const val serialVersionUID = -798801023365879637L
    }
}
