/*
 * Binds each autodiscovered manage service class so the child injector created in
 * ManageApplication can construct them.
 */
package com.aerospike.connect.metrics.manage.app

import com.aerospike.connect.metrics.manage.service.PrometheusMetricsFilter
import com.google.inject.Binder
import com.google.inject.Module
import com.google.inject.multibindings.OptionalBinder

/**
 * A Guice module to set up management service.
 */
class ManageApplicationGuiceModule : Module {
    override fun configure(binder: Binder?) {
        ManageServiceLister.manageServiceClasses.forEach {
            binder?.bind(it)
        }
        // Declares an optional binding, so Optional<PrometheusMetricsFilter> resolves even when
        // nothing binds the filter.
        OptionalBinder.newOptionalBinder(binder, PrometheusMetricsFilter::class.java)
    }
}
