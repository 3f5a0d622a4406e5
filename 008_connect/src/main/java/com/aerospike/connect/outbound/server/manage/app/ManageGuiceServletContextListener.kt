/*
 * Hands Guice servlet setup the manage child injector held by ManageApplication.
 */
package com.aerospike.connect.outbound.server.manage.app

import com.google.inject.Injector
import com.google.inject.servlet.GuiceServletContextListener

class ManageGuiceServletContextListener : GuiceServletContextListener() {
    override fun getInjector(): Injector {
        return ManageApplication.injector
    }
}
