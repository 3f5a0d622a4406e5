/*
 * Binds RecordFilter to an implementation chosen by the runtime type of the given config, or to
 * null when no branch matches.
 */
package com.aerospike.connect.outbound.filter.inject

import com.aerospike.connect.outbound.filter.FilterConfig
import com.aerospike.connect.outbound.filter.RecordFilter
import com.aerospike.connect.outbound.filter.SetNameFilter
import com.aerospike.connect.outbound.filter.SetNameFilterConfig
import com.google.inject.AbstractModule
import com.google.inject.util.Providers

class FilterGuiceModule(private val filterConfig: FilterConfig?) : AbstractModule() {

    override fun configure() {

        // A null config, or any type other than SetNameFilterConfig, gives null here.
        val filter : RecordFilter? =
            when (filterConfig) {
                // provide available filter implementations below
                is SetNameFilterConfig -> SetNameFilter(filterConfig)
                else -> null
            }

        // The binding is always made, even when the provided instance is null.
        bind(RecordFilter::class.java).toProvider(Providers.of(filter))
    }
}
