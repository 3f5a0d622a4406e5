/*
 * Answers GET on the root path with the AboutConnector as JSON. The connector is taken from the
 * application injector once, when this singleton resource is built.
 */
package com.aerospike.connect.metrics.manage.service

import com.aerospike.connect.logging.AboutConnector
import com.aerospike.connect.metrics.manage.app.ManageApplication
import jakarta.inject.Singleton
import jakarta.ws.rs.GET
import jakarta.ws.rs.Path
import jakarta.ws.rs.Produces
import jakarta.ws.rs.core.MediaType

@Path("/")
@Singleton
class AboutServerWebService {
    private val aboutConnector: AboutConnector =
        ManageApplication.injector.getInstance(AboutConnector::class.java)

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun about(): AboutConnector = aboutConnector
}
