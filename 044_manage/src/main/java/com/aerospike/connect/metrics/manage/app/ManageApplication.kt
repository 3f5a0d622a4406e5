package com.aerospike.connect.metrics.manage.app

import com.google.inject.Injector
import io.undertow.servlet.Servlets
import io.undertow.servlet.api.DeploymentInfo
import jakarta.ws.rs.ApplicationPath
import org.glassfish.jersey.media.multipart.MultiPartFeature
import org.glassfish.jersey.server.ResourceConfig
import org.glassfish.jersey.servlet.ServletContainer

@ApplicationPath("/rest/v1/")
/**
 * JAX-RS application for Connect's management service.
 *
 */
class ManageApplication : ResourceConfig() {
    init {
        registerClasses(getResourceClasses())
    }

    /**
     * Get all resources (services) that belong to the application.
     *
     * <ul>
     * <li> Features
     * <li> Providers
     * <li> Manage Resource Packages including all <code>@Path</code>-annotated classes in them.
     *
     * @return A collection of classes including all root resource classes for the application.
     */
    private fun getResourceClasses(): Set<Class<*>> {
        // LinkedHashSet keeps registration order and drops a class listed twice, e.g. a feature
        // that is also found by the package scan.
        val resources: MutableSet<Class<*>> = LinkedHashSet()
        resources.add(MultiPartFeature::class.java)
        resources.add(ManageJacksonFeature::class.java)
        resources.add(ManageExceptionMapper::class.java)
        resources.addAll(ManageServiceLister.manageServiceClasses)
        return resources
    }

    companion object {
        const val API_VERSION = "v1"
        private var injectorSaved: Injector? = null

        fun createManageDeployment(contextPath: String, injector: Injector): DeploymentInfo {
            // Must run before Jersey configures ManageJacksonFeature, which reads the injector
            // during setup; reading it earlier throws NullPointerException.
            setInjector(injector)
            val di = DeploymentInfo()
            di.classLoader = ManageApplication::class.java.classLoader
            di.contextPath = contextPath
            di.deploymentName = "Manage"

            // grab ApplicationPath to configure servlet mapping
            val pathAnnotation = ManageApplication::class.java.getAnnotation(ApplicationPath::class.java)
            val servletContextPath = pathAnnotation?.value ?: "/"

            val jerseyServlet = Servlets.servlet("ManageJerseyServlet", ServletContainer::class.java)
                .setAsyncSupported(true)
                .setLoadOnStartup(1)
                .addMapping("$servletContextPath*")
            // Jersey builds ManageApplication itself from this class name, so the resources come
            // from its init block.
            jerseyServlet.addInitParam("jakarta.ws.rs.Application", ManageApplication::class.java.name)
            di.addServlet(jerseyServlet)
            return di
        }

        val injector: Injector
            get() = injectorSaved!!

        private fun setInjector(injector: Injector) {
            // Each call replaces the saved injector with a fresh child of the given one.
            injectorSaved =
                injector.createChildInjector(ManageApplicationGuiceModule())
        }
    }
}
