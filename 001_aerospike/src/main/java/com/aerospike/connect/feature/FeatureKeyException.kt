package com.aerospike.connect.feature

/**
 * The message is built with String.format at construction, so the args must match the specifiers;
 * %d needs an integer.
 */
class FeatureKeyException
/**
 * creates a new instance of feature key exception from a formatted message string and cause
 *
 * @param e the cause of the exception
 * @param format the format string for the message
 * @param args the arguments for the formatted message
 */
constructor(e: Throwable?, format: String, vararg args: Any) : Exception(String.format(format, *args), e) {
    /**
     * creates a new instance of feature key exception from a formatted message string
     *
     * @param format the format string for the message
     * @param args the arguments for the formatted message
     */
    constructor(format: String, vararg args: Any) : this(null, format, *args) {}

    companion object {
        private const val serialVersionUID = -551781771953241738L
    }
}
