/*
 * Supplies Jersey's JSON support through a Jackson provider whose mapper is a copy of the
 * application's injected ObjectMapper, extended with the Metrics library's Jackson module.
 * configure first reads the JSON feature property and steps aside when another feature is
 * selected. Otherwise it records its own name under the runtime-specific key and builds the
 * provider. It registers the provider with the Jackson mapping exception mapper, unless a
 * JacksonJaxbJsonProvider is already registered. ManageApplication.injector must be ready before
 * Jersey runs this feature.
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
import org.glassfish.jersey.internal.util.PropertiesHelper
import org.glassfish.jersey.jackson.internal.FilteringJacksonJaxbJsonProvider
import org.glassfish.jersey.jackson.internal.JacksonFilteringFeature
import org.glassfish.jersey.jackson.internal.jackson.jaxrs.base.JsonMappingExceptionMapper
import org.glassfish.jersey.jackson.internal.jackson.jaxrs.json.JacksonJaxbJsonProvider
import org.glassfish.jersey.message.filtering.EntityFilteringFeature

class ManageJacksonFeature : Feature {
    companion object {
        private val JSON_FEATURE = ManageJacksonFeature::class.java.simpleName
    }

    override fun configure(context: FeatureContext): Boolean {
        val config = context.configuration

        // When the property is unset, it defaults to this class's simple name, so the check below
        // passes.
        val jsonFeature = CommonProperties.getValue(
            config.properties,
            config.runtimeType,
            CommonProperties.JSON_FEATURE,
            JSON_FEATURE,
            String::class.java
        ) as String

        // Other JSON providers registered.
        if (!JSON_FEATURE.equals(jsonFeature, ignoreCase = true)) {
            return false
        }

        context.property(
            PropertiesHelper.getPropertyNameForRuntime(
                CommonProperties.JSON_FEATURE,
                config.runtimeType
            ), JSON_FEATURE
        )

        // The copy keeps the injected mapper shared elsewhere free of the module added next.
        val objectMapper = ManageApplication.injector.getInstance(ObjectMapper::class.java).copy()
        // Rates are reported per second and durations in milliseconds, and histogram samples are
        // left out.
        objectMapper.registerModule(MetricsModule(TimeUnit.SECONDS, TimeUnit.MILLISECONDS, false))
        val provider = JacksonJaxbJsonProvider(
            objectMapper,
            JacksonJaxbJsonProvider.DEFAULT_ANNOTATIONS
        )

        // Registration is checked by class. An earlier JacksonJaxbJsonProvider leaves everything
        // unchanged, but true is still returned.
        if (!config.isRegistered(JacksonJaxbJsonProvider::class.java)) {
            context.register(provider)
            context.register(JsonMappingExceptionMapper::class.java)

            // With entity filtering enabled, the filtering provider class, rather than the
            // instance built above, serves as reader and writer.
            if (EntityFilteringFeature.enabled(config)) {
                context.register(JacksonFilteringFeature::class.java)
                context.register(
                    FilteringJacksonJaxbJsonProvider::class.java,
                    MessageBodyReader::class.java,
                    MessageBodyWriter::class.java
                )
            } else {
                // The same instance is registered again, limited to the reader and writer
                // contracts.
                context.register(
                    provider,
                    MessageBodyReader::class.java,
                    MessageBodyWriter::class.java
                )
            }
        }

        return true
    }
}
