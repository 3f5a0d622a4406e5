/*
 * Reads and changes logging settings over HTTP under /logging. A GET returns the configurator's
 * current LoggingConfig as JSON. A POST to /logging/{loggerName} with a plain-text body sets the
 * level of that one logger.
 */
package com.aerospike.connect.outbound.server.manage.service

import com.aerospike.connect.logging.LogLevelExtensions
import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.logging.LoggingConfigurator

import io.swagger.annotations.Api

import javax.inject.Inject
import javax.inject.Singleton
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

@Singleton
@Api(value = "logging")
@Path("/logging")
class LoggingWebService @Inject constructor(
    private val loggingConfigurator: LoggingConfigurator,
) {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun config(): LoggingConfig {
        return loggingConfigurator.loggingConfig
    }

    @POST
    @Path("/{loggerName}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.TEXT_PLAIN)
    fun setLevel(
        @PathParam("loggerName") loggerName: String,
        level: String,
    ) {
        // The raw text body passes through safeGetLevel before use, and the call sends a one-entry
        // map, so only the named logger is changed.
        loggingConfigurator.setLogLevel(mapOf(Pair(loggerName, LogLevelExtensions.safeGetLevel(level))))
    }
}
