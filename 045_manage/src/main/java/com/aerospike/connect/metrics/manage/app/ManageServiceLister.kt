/*
 * Finds the manage service's JAX-RS resources by scanning the classpath for @Path-annotated types
 * under a set of package prefixes. The set starts with the prefix derived from MetricsWebService.
 * addManageResourcePackageFromClass adds more prefixes, but only before serviceClasses or
 * manageServiceClasses is first read. Both are computed once, lazily, under synchronization, so
 * later additions have no effect.
 */
package com.aerospike.connect.metrics.manage.app

import com.aerospike.connect.metrics.manage.service.MetricsWebService
import jakarta.ws.rs.Path
import kotlin.LazyThreadSafetyMode
import org.reflections.Reflections
import org.reflections.scanners.Scanners
import org.reflections.util.ClasspathHelper
import org.reflections.util.ConfigurationBuilder

object ManageServiceLister {
    internal val resourcePackages: MutableSet<String> =
        mutableSetOf<String>().also { it.add(getManageResourcePackage(MetricsWebService::class.java)) }
    internal val serviceClasses by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val config = ConfigurationBuilder().also {
            val acceptablePackages = ArrayList<String>()
            // An entry may hold several comma-separated packages, and empty pieces, such as one
            // from a trailing comma, are skipped.
            for (pkg in resourcePackages.flatMap { it.split(",") }) {
                if ("" == pkg)
                    continue

                acceptablePackages.add(pkg)
                it.addUrls(ClasspathHelper.forPackage(pkg))
            }
            it.setScanners(Scanners.Resources, Scanners.TypesAnnotated, Scanners.SubTypes)
        }
        val reflections = Reflections(config)
        reflections.getTypesAnnotatedWith(Path::class.java).asSequence()
            .filter { clazz -> resourcePackages.any { clazz.`package`.name.startsWith(it) } }
            .toSet()
    }

    val manageServiceClasses by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        serviceClasses.filter { serviceClass -> resourcePackages.any { serviceClass.`package`.name.startsWith(it) } }
    }

    fun <T> addManageResourcePackageFromClass(clazz: Class<T>) {
        resourcePackages.add(getManageResourcePackage(clazz))
    }

    private fun <T> getManageResourcePackage(clazz: Class<T>): String {
        return clazz.`package`.name.replace("\\.\\w\$", "")
    }
}
