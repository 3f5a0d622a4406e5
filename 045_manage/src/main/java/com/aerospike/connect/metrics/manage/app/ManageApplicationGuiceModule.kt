/*
 * Binds each class in ManageServiceLister.manageServiceClasses with Guice, and binds nothing when
 * the binder is null.
 */
package com.aerospike.connect.metrics.manage.app

import com.google.inject.Binder
import com.google.inject.Module

class ManageApplicationGuiceModule : Module {
    override fun configure(binder: Binder?) {
        for (it in ManageServiceLister.manageServiceClasses) {
            binder?.bind(it)
        }
    }
}
