/*
 * Installs a Jackson JSON provider for the manage service's Jersey application, built from a copy
 * of the ObjectMapper held by ManageApplication's injector, with the metrics serialization module
 * added. configure first reads the JSON feature property. Only when that property names this
 * feature, which is the default when it is unset, does it claim the property and register the
 * provider and the mapping exception mapper. Because it reads ManageApplication.injector,
 * createManageDeployment must have set the injector before Jersey configures features.
 */
package com.aerospike.connect.metrics.manage.app

import com.codahale.metrics.json.MetricsModule
import com.fasterxml.jackson.databind.ObjectMapper
import jakarta.ws.rs.core.Feature
import jakarta.ws.rs.core.FeatureContext
import jakarta.ws.rs.ext.MessageBodyReader
import jakarta.ws.rs.ext.MessageBodyWriter
import java.util.concurrent.TimeUnit
import org.glassfish.jersey.CommonProperties
import org.glassfish.jersey.internal.InternalProperties
import org.glassfish.jersey.internal.util.PropertiesHelper
import org.glassfish.jersey.jackson.internal.FilteringJacksonJaxbJsonProvider
import org.glassfish.jersey.jackson.internal.JacksonFilteringFeature
import org.glassfish.jersey.jackson.internal.jackson.jaxrs.base.JsonMappingExceptionMapper
import org.glassfish.jersey.jackson.internal.jackson.jaxrs.json.JacksonJaxbJsonProvider
import org.glassfish.jersey.message.filtering.EntityFilteringFeature

/**
 * A feature that enables Jackson for data binding and processing of the management service.
 * The feature is only applied when [InternalProperties.JSON_FEATURE] selects it.
 */
class ManageJacksonFeature : Feature {
    companion object {
        /**
         * Value naming this feature; it is the default when the JSON feature property is unset,
         * and it is written back to claim that property.
         */
        private val JSON_FEATURE = ManageJacksonFeature::class.java.simpleName
    }

    override fun configure(context: FeatureContext): Boolean {
        val config = context.configuration
        val jsonFeature =
            CommonProperties.getValue(
                config.properties,
                config.runtimeType,
                InternalProperties.JSON_FEATURE,
                JSON_FEATURE,
                String::class.java,
            ) as String

        // Other JSON providers registered.
        if (!JSON_FEATURE.equals(jsonFeature, true)) {
            // Another JSON feature was selected, so this one stays off and Jersey is told it was
            // not enabled.
            return false
        }

        // Disable other JSON providers.
        context.property(
            PropertiesHelper.getPropertyNameForRuntime(
                InternalProperties.JSON_FEATURE, config.runtimeType
            ), JSON_FEATURE
        )

        // Make sure provider is initialized with a copy of the injector's ObjectMapper.
        val objectMapper = ManageApplication.injector.getInstance((ObjectMapper::class.java)).copy()
        // The copy keeps this module out of the injector's shared ObjectMapper; rates are
        // serialized per second and durations in milliseconds, without samples.
        objectMapper.registerModule(MetricsModule(TimeUnit.SECONDS,
            TimeUnit.MILLISECONDS, false))
        val provider = JacksonJaxbJsonProvider(objectMapper, JacksonJaxbJsonProvider.DEFAULT_ANNOTATIONS)

        // Register the providers if they are not already registered.
        if (!config.isRegistered(JacksonJaxbJsonProvider::class.java)) {
            context.register(provider)
            context.register(JsonMappingExceptionMapper::class.java)
            if (EntityFilteringFeature.enabled(config)) {
                context.register(JacksonFilteringFeature::class.java)
                context.register(FilteringJacksonJaxbJsonProvider::class.java, MessageBodyReader::class.java,
                    MessageBodyWriter::class.java)
            } else {
                // Without entity filtering, the same provider instance serves as both message body
                // reader and writer.
                context.register(provider, MessageBodyReader::class.java, MessageBodyWriter::class.java)
            }
        }
        return true
    }
}
