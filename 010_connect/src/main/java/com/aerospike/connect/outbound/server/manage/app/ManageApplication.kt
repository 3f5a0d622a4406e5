/*
 * Builds an Undertow servlet deployment that runs Jersey for the manage REST API, and configures
 * the Jersey application that this deployment instantiates. createManageDeployment must run first,
 * because it stores a child Guice injector in companion state. The ManageApplication constructor
 * reads that injector when Jersey creates it, then bridges it into HK2 so resources can receive
 * Guice bindings. When the generate-swagger-spec system property is "true", Swagger listing
 * resources and a BeanConfig are added, all sharing the "manage" id.
 */
package com.aerospike.connect.outbound.server.manage.app

import com.google.inject.Injector
import io.swagger.jaxrs.config.BeanConfig
import io.swagger.jaxrs.listing.ApiListingResource
import io.swagger.jaxrs.listing.SwaggerSerializers
import io.undertow.servlet.Servlets
import io.undertow.servlet.api.DeploymentInfo
import io.undertow.servlet.api.ListenerInfo
import javax.inject.Inject
import javax.ws.rs.ApplicationPath
import org.glassfish.hk2.api.ServiceLocator
import org.glassfish.jersey.media.multipart.MultiPartFeature
import org.glassfish.jersey.server.ResourceConfig
import org.glassfish.jersey.servlet.ServletContainer
import org.jvnet.hk2.guice.bridge.api.GuiceBridge
import org.jvnet.hk2.guice.bridge.api.GuiceIntoHK2Bridge

/**
 * The Jersey application that handles manage requests.
 */
@ApplicationPath("/rest/v1/")
@Suppress("unused")
class ManageApplication @Inject constructor(serviceLocator: ServiceLocator) : ResourceConfig() {
    companion object {
        const val API_VERSION = "v1"

        /**
         * Read once, when the companion is initialized; only the exact string "true" enables
         * Swagger.
         */
        val generateSwaggerResource = System.getProperty("generate-swagger-spec") == "true"

        private var injectorSaved: Injector? = null

        /**
         * Lazy, so it keeps whichever injector is saved at first access and ignores later
         * setInjector calls; accessing it before any setInjector throws a NullPointerException.
         */
        internal val injector: Injector by lazy {
            injectorSaved!!
        }

        /**
         * Use the Jersey servlet container for the manage deployment.
         */
        fun createManageDeployment(contextPath: String, injector: Injector): DeploymentInfo {
            // Must come before the servlet starts, since load-on-startup 1 makes Jersey build
            // ManageApplication, whose init reads injectorSaved.
            setInjector(injector)

            val  di =  DeploymentInfo().apply {
                setClassLoader(this@Companion.javaClass.classLoader)
                setContextPath(contextPath)
                setDeploymentName("Manage")
                addListener(ListenerInfo(ManageGuiceServletContextListener::class.java))
            }
            val servletContextPath = (ManageApplication::class.java.getAnnotation(ApplicationPath::class.java))?.value ?: "/"
            val jerseyServlet = Servlets
                .servlet("ManageJerseyServlet", ServletContainer::class.java)
                .setAsyncSupported(true)
                .setLoadOnStartup(1)
                .addMapping("$servletContextPath*")
            // Makes the Jersey container instantiate ManageApplication itself, supplying its
            // ServiceLocator through the injected constructor.
            jerseyServlet.addInitParam(
                "javax.ws.rs.Application",
                ManageApplication::class.java.name,
            )
            if (generateSwaggerResource) {
                jerseyServlet.addInitParam("swagger.scanner.id", "manage")
                jerseyServlet.addInitParam("swagger.context.id", "manage")
                jerseyServlet.addInitParam("swagger.config.id", "manage")
            }
            di.addServlet(jerseyServlet)

            return di
        }

        fun setInjector(injector: Injector) {
            injectorSaved = injector.createChildInjector(ManageApplicationGuiceModule())
        }
    }

    init {
        registerClasses(resourceClasses)
        // Throws a NullPointerException if neither createManageDeployment nor setInjector ran
        // before Jersey constructs this class.
        configureGuiceBridge(serviceLocator, injectorSaved!!)

        configureSwagger()
    }

    private fun configureSwagger() {
        if (generateSwaggerResource) {
            BeanConfig().apply {
                // Use the API version for the Swagger spec version.
                version = API_VERSION
                title = (System.getProperty("projectName") ?: "Aerospike Outbound Manage")
                    // Capitalize each word.
                    .split("-").joinToString(" ") { it.capitalize() }
                schemes = arrayOf(
                    "http"
                )
                basePath = ManageApplication::class.java.getAnnotation(ApplicationPath::class.java).value
                resourcePackage = "com.aerospike.connect.outbound.server.manage.service"
                scan = true
                isPrettyPrint = true
                configId = "manage"
                scannerId = "manage"
                contextId = "manage"
            }
        }
    }

    /**
     * Builds a new set on each access; the Swagger classes are included only when generation is
     * enabled.
     */
    private val resourceClasses: Set<Class<*>>
        get() {
            return mutableSetOf<Class<*>>().apply {
                if (generateSwaggerResource) {
                    add(ApiListingResource::class.java)
                    add(SwaggerSerializers::class.java)
                }
                add(MultiPartFeature::class.java)
                add(ManageJacksonFeature::class.java)
                add(ManageExceptionMapper::class.java)
                addAll(ManageServiceLister.manageServiceClasses)
            }
        }

    private fun configureGuiceBridge(serviceLocator: ServiceLocator, injector: Injector) {
        // The bridge must be initialized in this locator before the GuiceIntoHK2Bridge service can
        // be looked up from it.
        GuiceBridge.getGuiceBridge().initializeGuiceBridge(serviceLocator)
        val guiceBridge = serviceLocator.getService(
            GuiceIntoHK2Bridge::class.java
        )
        guiceBridge.bridgeGuiceInjector(injector)
    }
}
