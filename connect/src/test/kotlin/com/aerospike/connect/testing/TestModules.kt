/*
 * Builds a Guice module that binds a String named FilePathResolver.WORKING_DIRECTORY to the given
 * path, which FilePathResolver then uses as its working directory.
 */
package com.aerospike.connect.testing

import com.aerospike.connect.io.FilePathResolver
import com.google.inject.AbstractModule
import com.google.inject.Module
import com.google.inject.name.Names

/** The working directory binding each connector makes for [FilePathResolver]. */
fun workingDirectoryModule(path: String): Module = object : AbstractModule() {
    override fun configure() {
        bind(String::class.java).annotatedWith(Names.named(FilePathResolver.WORKING_DIRECTORY)).toInstance(path)
    }
}
