/*
 * Serves a GET on the root path that returns the injected AboutServer object, serialized as JSON;
 * because the service is a singleton, every request gets that same instance.
 */
package com.aerospike.connect.outbound.server.manage.service

import com.aerospike.connect.outbound.server.about.AboutServer

import io.swagger.annotations.Api

import javax.inject.Inject
import javax.inject.Singleton
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

@Singleton
@Api(value = "about")
@Path("/")
class AboutServerWebService @Inject constructor(private val aboutServer: AboutServer) {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun about(): AboutServer {
        return aboutServer
    }
}
