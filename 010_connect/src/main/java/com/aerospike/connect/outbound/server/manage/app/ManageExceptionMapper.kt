/*
 * Turns any exception raised in the manage service into an HTTP 500 plain-text response and logs
 * it first. The body comes from Guice provisioning errors if one sits anywhere in the cause chain,
 * and otherwise from every message in the chain. Those messages lose blanks and exception-class
 * prefixes, and adjacent repeats are merged. An exception with no cause just yields its own
 * message, or an empty string.
 */
package com.aerospike.connect.outbound.server.manage.app

import com.google.inject.ProvisionException
import mu.KotlinLogging
import org.apache.commons.lang3.exception.ExceptionUtils
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper

class ManageExceptionMapper : ExceptionMapper<Exception> {

    /**
     * Checks the throwable itself, then each throwable in its cause chain, and returns the first
     * ProvisionException found or null.
     */
    private fun extractProvisionException(th: Throwable): ProvisionException? {
        if (th is ProvisionException) return th
        return ExceptionUtils.getThrowables(th).firstOrNull { it is ProvisionException } as ProvisionException?
    }

    private fun getErrorMessage(ex: Exception): String {
        val messages = extractProvisionException(ex)?.let {
            cleanMessages(it.errorMessages.map { m -> m?.message })
        } ?: if (ex.cause != null) {
            cleanMessages(ExceptionUtils.getThrowables(ex).map { it?.message })
        } else {
            // With no provision error and no cause, the raw message is returned as is, without
            // cleanup.
            return ex.message ?: ""
        }
        // If cleanup dropped every message, falls back to the raw message, or an empty string when
        // that is null.
        return if(messages.isNotEmpty()) {
            messages.joinToString("\n")
        } else {
            ex.message ?: ""
        }
    }

    // Drops blank messages, strips exception class prefixes and collapses consecutive duplicates.
    private fun cleanMessages(source: List<String?>): List<String> {
        // The prefix is removed wherever it appears in a message:
        // "java.lang.IllegalStateException: bad" becomes "bad".
        return source.filterNotNull().filter { it.isNotBlank() }
            .map { it.replace(Regex("([\\p{L}_\$][\\p{L}\\p{N}_\$]*\\.)*[\\p{L}_\$][\\p{L}\\p{N}_\$]*Exception: "), "") }
            .fold(mutableListOf()) { acc, next ->
                if(next != acc.lastOrNull()) {
                    acc.add(next)
                }
                acc
            }
    }

    override fun toResponse(exception: Exception): Response {
        log.error("Manage exception : ", exception)
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(getErrorMessage(exception))
            .type(MediaType.TEXT_PLAIN_TYPE).build()
    }

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
