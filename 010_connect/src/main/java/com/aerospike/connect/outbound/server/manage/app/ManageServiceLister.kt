/*
 * Finds classes annotated with JAX-RS @Path by scanning the classpath with Reflections, limited to
 * package-name prefixes. The scan runs lazily, once, under synchronization. The manage class list
 * is a filtered view of that scan.
 */
package com.aerospike.connect.outbound.server.manage.app

import com.aerospike.connect.outbound.server.manage.service.MetricsWebService
import javax.ws.rs.Path
import kotlin.LazyThreadSafetyMode
import org.reflections.Reflections
import org.reflections.scanners.ResourcesScanner
import org.reflections.scanners.SubTypesScanner
import org.reflections.scanners.TypeAnnotationsScanner
import org.reflections.util.ClasspathHelper
import org.reflections.util.ConfigurationBuilder

internal class ManageServiceLister {
    
    companion object {
        /**
         * Derived from the package of MetricsWebService and used as a package-name prefix.
         */
        internal val manageResourcePackage: String = MetricsWebService::class.java.`package`.name!!.replace("\\.\\w$", "")
        internal val resourcePackages = setOf(manageResourcePackage)

        val manageServiceClasses: List<Class<out Any>> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            serviceClasses.filter { it.`package`.name.startsWith(manageResourcePackage) }
        }

        internal val serviceClasses: Set<Class<*>> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            val config = ConfigurationBuilder()
            val acceptablePackages = ArrayList<String>()
            for (resourcePackage in resourcePackages) {
                // Each entry may hold several comma-separated packages, and empty pieces are
                // skipped: "a,,b" gives a and b.
                for (pkg in resourcePackage.split(",")) {
                    if ("" != pkg) {
                        acceptablePackages.add(pkg)
                        config.addUrls(ClasspathHelper.forPackage(pkg))
                    }
                }
            }
            config.setScanners(ResourcesScanner(), TypeAnnotationsScanner(), SubTypesScanner())
            val reflections = Reflections(config)
            // The scanned classpath roots may hold other packages, so the results are filtered
            // again by prefix.
            reflections.getTypesAnnotatedWith(Path::class.java).asSequence()
                .filter { clazz -> resourcePackages.any { clazz.`package`.name.startsWith(it) } }.toSet()
        }
    }
}
