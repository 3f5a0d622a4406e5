package com.aerospike.connect.metrics.manage.app

import com.aerospike.connect.logging.KotlinLogging
import com.google.inject.ProvisionException
import jakarta.ws.rs.core.MediaType
import jakarta.ws.rs.core.Response
import jakarta.ws.rs.ext.ExceptionMapper
import org.apache.commons.lang3.exception.ExceptionUtils

/**
 * A JAX-RS exception mapper for all Manage exceptions.
 */
class ManageExceptionMapper : ExceptionMapper<Exception> {

    companion object {
        private val log = KotlinLogging.logger {}
    }

    /**
     * Finds a ProvisionException in the exception chain.
     *
     * @param [th] - the exception, which may contain a ProvisionException
     * @return the ProvisionException if exists, null otherwise
     */
    private fun extractProvisionException(th: Throwable): ProvisionException? {
        // A ProvisionException at the top is used directly, without walking the cause chain.
        return when (th) {
            is ProvisionException -> th
            else -> ExceptionUtils.getThrowables(th).filterIsInstance<ProvisionException>().firstOrNull()
        }
    }

    /**
     * If an exception is a ProvisionException, prints the error messages in the exception,
     * else prints the error messages of all exceptions from the chain, in both cases
     * without the exception class names and without repeating consecutive equal messages.
     *
     * @param [ex] - the exception to process
     * @return the error messages
     */
    private fun getErrorMessage(ex: Exception): String {
        var previousMessage: String? = null
        // A ProvisionException anywhere in the chain wins, and only its error messages are
        // reported.
        val messages = extractProvisionException(ex)?.errorMessages?.asSequence()
            ?.map { it?.message }?.filterNotNull()?.filter { it.isNotBlank() }?.map {
                // Strips qualified exception prefixes, so "java.lang.IllegalStateException: bad
                // port" becomes "bad port".
                it.replace(Regex("([\\p{L}_\$][\\p{L}\\p{N}_\$]*\\.)*[\\p{L}_\$][\\p{L}\\p{N}_\$]*" +
                    "Exception: "), "")
            }?.filter {
                // Drops a message equal to the one just kept, so only consecutive repeats
                // collapse.
                val previous = previousMessage
                previousMessage = it
                it != previous
            }?.toList()
            ?: if (ex.cause != null) {
                ExceptionUtils.getThrowables(ex).map { it?.message }.filterNotNull().filter { it.isNotBlank() }.map {
                    it.replace(Regex("([\\p{L}_\$][\\p{L}\\p{N}_\$]*\\.)*[\\p{L}_\$][\\p{L}\\p{N}_\$]*" +
                        "Exception: "), "")
                }.filter {
                    val previous = previousMessage
                    previousMessage = it
                    it != previous
                }.toList()
            } else {
                // With no cause and no ProvisionException, the message is returned as is, or "" if
                // null.
                return ex.message ?: ""
            }
        // If filtering left nothing, falls back to the top message, or "".
        return messages.takeIf { it.isNotEmpty() }?.joinToString("\n")
            ?: ex.message ?: ""
    }

    override fun toResponse(exception: Exception): Response {
        // The full stack trace goes only to the log; the client receives the joined messages as
        // plain text with status 500.
        log.error("Manage exception : ", exception)
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(getErrorMessage(exception))
            .type(MediaType.TEXT_PLAIN_TYPE).build()
    }
}
