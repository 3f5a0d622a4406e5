package com.aerospike.connect.metrics.manage.app

import com.aerospike.connect.metrics.manage.service.MetricsWebService
import jakarta.ws.rs.Path
import org.reflections.Reflections
import org.reflections.scanners.Scanners
import org.reflections.util.ClasspathHelper
import org.reflections.util.ConfigurationBuilder

/**
 * Singleton holder of the manage service classes that were autodiscovered.
 */
object ManageServiceLister {

    private val resourcePackages: MutableSet<String> = mutableSetOf(
        getManageResourcePackage(MetricsWebService::class.java)
    )

    /**
     * Cached list of all service classes in the application.
     */
    private val serviceClasses: Set<Class<*>> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val config = ConfigurationBuilder()
        val acceptablePackages: MutableList<String> = ArrayList()
        resourcePackages.forEach {
            // One entry may hold a comma-separated list of packages; empty parts are skipped and
            // not scanned.
            it.split(",").forEach { pkg ->
                if (pkg != "") {
                    acceptablePackages.add(pkg)
                    config.addUrls(ClasspathHelper.forPackage(pkg))
                }
            }
        }
        config.setScanners(Scanners.Resources, Scanners.TypesAnnotated, Scanners.SubTypes)
        val reflections = Reflections(config)
        val typesAnnotatedWith = reflections.getTypesAnnotatedWith(Path::class.java)
        return@lazy typesAnnotatedWith.asSequence().filter { clazz ->
            var acceptable = false
            // Scanning by classpath URL can reach classes outside the listed packages, so the
            // package prefix is checked again.
            val packageName = clazz.`package`.name
            resourcePackages.forEach { resourcePackage ->
                acceptable = acceptable || packageName.startsWith(resourcePackage)
            }
            acceptable
        }.toSet()
    }

    /**
     * List of manage service classes in the application.
     */
    val manageServiceClasses: List<Class<*>> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Computed once on first access; packages added after that are ignored.
        serviceClasses.filter { serviceClass ->
            resourcePackages.any { resourcePackage ->
                serviceClass.`package`.name.startsWith(resourcePackage)
            }
        }
    }

    /**
     * Add a new resource package which contains classes which are annotated using the `@Path' annotation.
     *
     * @param clazz a class whose package is used to derive the resource package name.
     */
    fun <T> addManageResourcePackageFromClass(clazz: Class<T>) {
        // Only takes effect if called before manageServiceClasses is first read, e.g. before
        // ManageApplication is constructed.
        resourcePackages.add(getManageResourcePackage(clazz))
    }

    private fun <T> getManageResourcePackage(clazz: Class<T>): String {
        return clazz.`package`.name.replace("\\.\\w$", "")
    }
}
