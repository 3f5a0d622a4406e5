/*
 * Builds an Undertow servlet deployment that runs the manage API as a Jersey application backed by
 * Guice. createManageDeployment must be called first, because it stores a child injector in
 * companion state. Two later readers depend on it: the Jersey application's init reads
 * injectorSaved, and ManageGuiceServletContextListener reads the lazy injector. Jersey builds
 * ManageApplication from the class name in the servlet init param and passes it an HK2
 * ServiceLocator. Its init registers providers and resource classes, bridges the Guice injector
 * into HK2, and sets up Swagger scanning only when the generate-swagger-spec system property is
 * exactly "true".
 */
package com.aerospike.connect.outbound.server.manage.app

import com.google.inject.Injector
import io.swagger.jaxrs.config.BeanConfig
import io.swagger.jaxrs.listing.ApiListingResource
import io.swagger.jaxrs.listing.SwaggerSerializers
import io.undertow.servlet.Servlets
import io.undertow.servlet.api.DeploymentInfo
import io.undertow.servlet.api.ListenerInfo
import java.util.Locale
import javax.inject.Inject
import javax.ws.rs.ApplicationPath
import org.glassfish.hk2.api.ServiceLocator
import org.glassfish.jersey.media.multipart.MultiPartFeature
import org.glassfish.jersey.server.ResourceConfig
import org.glassfish.jersey.servlet.ServletContainer
import org.jvnet.hk2.guice.bridge.api.GuiceBridge
import org.jvnet.hk2.guice.bridge.api.GuiceIntoHK2Bridge

@ApplicationPath("/rest/v1/")
class ManageApplication @Inject constructor(serviceLocator: ServiceLocator): ResourceConfig() {
    companion object {
        const val API_VERSION = "v1"

        /**
         * Read once when the companion object is initialized, and only the exact string "true"
         * turns Swagger on, so values like "TRUE" or "yes" leave it off.
         */
        val generateSwaggerResource = System.getProperty("generate-swagger-spec", "false") == "true"

        // Child injector of the manage web application
        internal val injector: Injector by lazy{ injectorSaved!! }
        /**
         * Null until setInjector runs. The lazy injector above captures the value stored at its
         * first access and keeps it, so a later setInjector call does not change what the listener
         * receives.
         */
        private var injectorSaved: Injector? = null

        /**
         * Each call replaces the stored injector. The child holds the ManageApplicationGuiceModule
         * bindings and still sees every binding of the parent injector.
         */
        fun setInjector(injector: Injector) {
            // Create an injector for the web application, inheriting from the main application's injector
            injectorSaved =  injector.createChildInjector(ManageApplicationGuiceModule())
        }

        /*
         * Creates the servlet deployment of the manage API under the given context path.
         */
        fun createManageDeployment(contextPath : String, injector: Injector): DeploymentInfo {
            // Must run before Jersey instantiates ManageApplication, because init dereferences
            // injectorSaved with !! and throws if it is still null.
            setInjector(injector)

            val di = DeploymentInfo()
                .setClassLoader(this::class.java.classLoader)
                .setContextPath(contextPath)
                .setDeploymentName("Manage")
                .addListener(
                    ListenerInfo(
                        ManageGuiceServletContextListener::class.java)
                )

            val path = ManageApplication::class.java.getAnnotation<ApplicationPath>(
                ApplicationPath::class.java)
            val servletContextPath = path?.let { it.value } ?: "/"

            val jerseyServlet = Servlets.servlet("ManageJerseyServlet", ServletContainer::class.java)
                .setAsyncSupported(true)
                .setLoadOnStartup(1)
                .addMapping("$servletContextPath*")
            jerseyServlet.addInitParam("javax.ws.rs.Application", ManageApplication::class.java.name)

            if (generateSwaggerResource) {
                // These ids match the scannerId, contextId and configId that configureSwagger sets
                // on its BeanConfig, which ties this servlet's Swagger listing to that
                // configuration.
                jerseyServlet.addInitParam("swagger.scanner.id", "manage")
                jerseyServlet.addInitParam("swagger.context.id", "manage")
                jerseyServlet.addInitParam("swagger.config.id", "manage")
            }

            di.addServlet(jerseyServlet)

            return di
        }
    }

    init {
        registerClasses(getResourceClasses())
        // Runs after registration and throws NullPointerException if no injector was stored by
        // createManageDeployment or setInjector.
        configureGuiceBridge(serviceLocator, injectorSaved!!)
        configureSwagger()
    }

    private fun configureSwagger() {
        if (generateSwaggerResource) {
            val beanConfig = BeanConfig()
            beanConfig.version = API_VERSION
            // Each hyphen-separated word gets a title-cased first letter, so
            // "aerospike-outbound-manage" becomes "Aerospike Outbound Manage". Empty segments stay
            // empty, so "a--b" gives "A  B" with two spaces.
            beanConfig.title = (System.getProperty("projectName") ?: "Aerospike Outbound Manage")
                .split("-")
                .joinToString(" ") {
                    when (it) {
                        "" -> it
                        else -> it[0].let { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() } +
                                it.substring(1)
                    }
                }
            beanConfig.schemes = arrayOf("http")
            // Matches the jersey servlet's mapping in createManageDeployment().
            beanConfig.basePath = ManageApplication::class.java.getAnnotation<ApplicationPath>(
                ApplicationPath::class.java).value
            // Only classes in this package are scanned into the generated spec.
            beanConfig.resourcePackage = "com.aerospike.connect.outbound.server.manage.service"
            beanConfig.scan = true
            beanConfig.setPrettyPrint(true)
            beanConfig.configId = "manage"
            beanConfig.scannerId = "manage"
            beanConfig.contextId = "manage"
        }
    }

    /*
     * ResourceConfig implementation allows explicit registration of JAX-RS resources.
     */
    private fun getResourceClasses(): Set<Class<*>> {
        val resources = mutableSetOf<Class<*>>()
        // Swagger
        if (generateSwaggerResource) {
            resources.add(ApiListingResource::class.java)
            resources.add(SwaggerSerializers::class.java)
        }

        resources.add(MultiPartFeature::class.java) // Enable receiving multipart request
        // JSON and exceptions
        resources.add(ManageJacksonFeature::class.java)
        resources.add(ManageExceptionMapper::class.java)

        // The same classes are bound in ManageApplicationGuiceModule, so the Guice child injector
        // can supply each resource Jersey registers here.
        resources.addAll(ManageServiceLister.manageServiceClasses)

        return resources
    }

    private fun configureGuiceBridge(serviceLocator: ServiceLocator, injector: Injector) {
        // Configure the ServiceLocator.  This is needed to initialize the HK2 bridge to Guice.
        GuiceBridge.getGuiceBridge().initializeGuiceBridge(serviceLocator)
        // use bridge to delegate injection to Guice
        val guiceBridge = serviceLocator.getService(GuiceIntoHK2Bridge::class.java)
        // After this call, HK2 can resolve injection points from the given Guice injector.
        guiceBridge.bridgeGuiceInjector(injector)
    }
}
