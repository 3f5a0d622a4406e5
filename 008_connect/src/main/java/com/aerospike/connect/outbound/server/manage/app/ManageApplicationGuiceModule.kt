package com.aerospike.connect.outbound.server.manage.app

import com.google.inject.Binder
import com.google.inject.Module

/**
 * Guice module configuration. All resources have to be bound here
 */
class ManageApplicationGuiceModule : Module {
    override fun configure(binder: Binder?) {
        // Binding each service class lets Guice build it inside the child injector. With a null
        // binder, nothing is bound.
        ManageServiceLister.manageServiceClasses.forEach { binder?.bind(it) }
    }
}
