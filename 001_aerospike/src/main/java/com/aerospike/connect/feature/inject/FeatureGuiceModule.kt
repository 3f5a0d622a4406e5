/*
 * Guice module that binds one FeatureKey, built from the given file when the module is configured,
 * for injection.
 */
package com.aerospike.connect.feature.inject

import com.aerospike.connect.feature.FeatureKey
import com.google.inject.AbstractModule
import java.io.File

class FeatureGuiceModule(private val featureKeyFile: File) : AbstractModule() {
    override fun configure() {
        bind(FeatureKey::class.java).toInstance(FeatureKey(featureKeyFile))
    }
}
