/*
 * Turns any exception that reaches the REST layer into a 500 plain-text response whose body is a
 * condensed error message. toResponse logs the full exception, then getErrorMessage chooses where
 * the messages come from. If a ProvisionException is anywhere in the cause chain, its error
 * messages are used. If the exception has no cause, its own message is used as it is. Otherwise
 * the messages of the whole chain are used, after cleaning, joined by newlines.
 */
package com.aerospike.connect.metrics.manage.app

import com.google.inject.ProvisionException
import jakarta.ws.rs.core.MediaType
import jakarta.ws.rs.core.Response
import jakarta.ws.rs.ext.ExceptionMapper
import mu.KotlinLogging
import org.apache.commons.lang3.exception.ExceptionUtils

class ManageExceptionMapper : ExceptionMapper<Exception> {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    private fun extractProvisionException(th: Throwable): ProvisionException? {
        if (th is ProvisionException) return th
        return ExceptionUtils.getThrowables(th).find { it is ProvisionException } as ProvisionException?
    }

    // Drops blank messages, strips exception class prefixes and collapses consecutive duplicates.
    private fun cleanMessages(raw: List<String?>): List<String> {
        var previousMessage: String? = null
        // The regex strips a qualified class name ending in "Exception: ", so
        // "java.lang.IllegalStateException: bad" becomes "bad".
        return raw.filterNotNull().filter { it.isNotBlank() }
            .map { "([\\p{L}_\$][\\p{L}\\p{N}_\$]*\\.)*[\\p{L}_\$][\\p{L}\\p{N}_\$]*Exception: ".toRegex().replace(it, "") }
            .filter {
                // Each message is compared only with the one just before it, so [a, a, b, a]
                // yields a, b, a.
                val temp = previousMessage
                previousMessage = it
                it != temp
            }
    }

    private fun getErrorMessage(ex: Exception): String {
        val provisionException = extractProvisionException(ex)
        val messages = if (provisionException != null) {
            cleanMessages(provisionException.errorMessages.map { it?.message })
        } else if (ex.cause == null) {
            return ex.message ?: ""
        } else {
            cleanMessages(ExceptionUtils.getThrowables(ex).map { it?.message })
        }
        // If cleaning left nothing, the exception's own message is used instead.
        return if (messages.isNotEmpty()) messages.joinToString("\n") else ex.message ?: ""
    }

    override fun toResponse(exception: Exception): Response {
        log.error("Manage exception : ", exception)
        val response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(getErrorMessage(exception))
            .type(MediaType.TEXT_PLAIN_TYPE).build()
        return response
    }
}
