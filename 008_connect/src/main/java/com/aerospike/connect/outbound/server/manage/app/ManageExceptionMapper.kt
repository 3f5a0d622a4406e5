/*
 * Turns any exception that reaches Jersey into a 500 text/plain response, logging the full
 * exception first. The body prefers the messages of a Guice ProvisionException found anywhere in
 * the cause chain, then the messages of the whole chain, then the exception's own message. Chosen
 * messages lose their qualified exception-class prefixes, and consecutive duplicates are dropped.
 */
package com.aerospike.connect.outbound.server.manage.app

import com.google.inject.ProvisionException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import mu.KotlinLogging
import org.apache.commons.lang3.exception.ExceptionUtils

/**
 * Custom exception mapper assures that JAX-RS server doesn't return stacktraces.
 */
class ManageExceptionMapper : ExceptionMapper<Exception> {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    private fun extractProvisionException(th: Throwable) : ProvisionException? {
        return when (th) {
            is ProvisionException -> th
            else -> ExceptionUtils.getThrowables(th).firstOrNull { it is ProvisionException }
                ?.let { it as ProvisionException }
        }
    }

    private fun cleanMessages(raw: List<String?>) : List<String> {
        // Removes prefixes such as "a.b.FooException: " wherever they occur, so "a.b.FooException:
        // bad" becomes "bad". Only names ending in Exception match.
        val cleanExceptionRegex = "([\\p{L}_$][\\p{L}\\p{N}_$]*\\.)*[\\p{L}_$][\\p{L}\\p{N}_$]*Exception: ".toRegex()
        val cleaned = raw
            .filterNotNull()
            .filter { it.isNotBlank() }
            .map { it.replace(cleanExceptionRegex, "") }

        var previousMessage: String? = null
        val result = mutableListOf<String>()
        // Only adjacent repeats are dropped, so [x, x, y, x] yields [x, y, x].
        for (message in cleaned) {
            if (message != previousMessage) {
                result.add(message)
            }
            previousMessage = message
        }
        return result
    }

    private fun getErrorMessage(ex: Exception) : String {
        val messages: List<String>
        val provisionException = extractProvisionException(ex)
        if (provisionException != null) {
            messages = cleanMessages(provisionException.errorMessages.map { it?.message })
        } else if (ex.cause != null) {
            val throwables = ExceptionUtils.getThrowables(ex)
            messages = cleanMessages(throwables.map { it?.message })
        } else {
            return ex.message ?: ""
        }
        return when {
            // If cleaning left no messages, falls back to the exception's own message, or an empty
            // body when that is null.
            messages.isNotEmpty() -> messages.joinToString("\n")
            else -> ex.message ?: ""
        }
    }

    override fun toResponse(exception: Exception): Response {
        log.error("Manage exception : ", exception)
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
            .entity(getErrorMessage(exception))
            .type(MediaType.TEXT_PLAIN_TYPE)
            .build()
    }
}
