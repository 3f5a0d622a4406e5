package com.aerospike.connect.handler

/**
 * Checked failure type declared by every ContentHandler method. The constructors mirror those of
 * Exception.
 */
class ContentHandlerException : Exception {
    /**
     * Create an ContentHandlerException with default message
     */
    constructor() : super()

    /**
     * Create an ContentHandlerException with specified message
     * @param message the message
     */
    constructor(message: String) : super(message)

    /**
     * Create a ContentHandlerException
     * @param cause the original exception
     */
    constructor(cause: Throwable) : super(cause)

    /**
     * Create a ContentHandlerException
     * @param message the message
     * @param cause   the original exception
     */
    constructor(message: String, cause: Throwable) : super(message, cause)

    companion object {
        // A fixed serialVersionUID keeps serialized instances compatible when the class changes.
        private const val serialVersionUID = -798801023365879637L
    }
}
