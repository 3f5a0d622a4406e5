/*
 * Exposes logging control under /logging. GET returns the LoggingConfigurator's current config as
 * JSON. POST to /logging/{loggerName}, with the level as the plain-text body, changes the level of
 * that one logger.
 */
package com.aerospike.connect.metrics.manage.service

import com.aerospike.connect.logging.LogLevelExtensions
import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.logging.LoggingConfigurator
import com.aerospike.connect.metrics.manage.app.ManageApplication
import jakarta.inject.Singleton
import jakarta.ws.rs.Consumes
import jakarta.ws.rs.GET
import jakarta.ws.rs.POST
import jakarta.ws.rs.Path
import jakarta.ws.rs.PathParam
import jakarta.ws.rs.Produces
import jakarta.ws.rs.core.MediaType

@Path("/logging")
@Singleton
class LoggingWebService {
    private val loggingConfigurator: LoggingConfigurator =
        ManageApplication.injector.getInstance(LoggingConfigurator::class.java)

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun config(): LoggingConfig = loggingConfigurator.getLoggingConfig()

    @POST
    @Path("/{loggerName}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.TEXT_PLAIN)
    fun setLevel(@PathParam("loggerName") loggerName: String, level: String) {
        // The body text goes through LogLevelExtensions.safeGetLevel rather than being parsed
        // directly. Each call passes a single-entry map naming only the logger from the path.
        loggingConfigurator.setLogLevel(mapOf(loggerName to LogLevelExtensions.safeGetLevel(level)))
    }
}
