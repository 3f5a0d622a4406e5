/*
 * Serves GET /prometheus in Prometheus text exposition format. On construction it pulls the
 * connector info, the metric registry and an optional PrometheusMetricsFilter from
 * ManageApplication's injector. It then registers a single PrometheusExports collector in its own
 * CollectorRegistry. Each request chooses the content type from Accept, restricts families by the
 * "name" query parameters, and runs them through the bound filter when "filter-name" is given. The
 * result is then streamed out.
 */
package com.aerospike.connect.metrics.manage.service

import com.aerospike.connect.logging.AboutConnector
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.metrics.manage.app.ManageApplication
import com.google.inject.Binding
import com.google.inject.Key
import io.prometheus.client.Collector
import io.prometheus.client.CollectorRegistry
import io.prometheus.client.exporter.common.TextFormat
import jakarta.inject.Singleton
import jakarta.ws.rs.GET
import jakarta.ws.rs.HeaderParam
import jakarta.ws.rs.Path
import jakarta.ws.rs.core.Context
import jakarta.ws.rs.core.Response
import jakarta.ws.rs.core.StreamingOutput
import jakarta.ws.rs.core.UriInfo
import java.io.BufferedWriter
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.util.Enumeration

@Path("/prometheus")
@Singleton
class PrometheusMetricsWebService {
  /**
   * A private registry rather than the default one, so only the collector registered in init is
   * exported here.
   */
  private val collectorRegistry = CollectorRegistry()
  private val metricRegistry: AerospikeMetricRegistry
  private val prometheusMetricsFilter: PrometheusMetricsFilter?

  init {
    val aboutConnector: AboutConnector = ManageApplication.injector.getInstance(AboutConnector::class.java)
    val existingBinding: Binding<PrometheusMetricsFilter?>? = ManageApplication.injector.getExistingBinding(Key.get(PrometheusMetricsFilter::class.java))
    // getExistingBinding returns null when nothing is bound, which leaves the filter null so that
    // "filter-name" is ignored.
    prometheusMetricsFilter = existingBinding?.provider?.get()
    metricRegistry = ManageApplication.injector.getInstance(AerospikeMetricRegistry::class.java)
    // The connector name becomes the namespace prefix of every exported metric name.
    collectorRegistry.register(PrometheusExports(aboutConnector.name, metricRegistry))
  }

  @GET
  fun metrics(@HeaderParam("Accept") acceptHeader: String?, @Context uriInfo: UriInfo): Response {
    // Repeated parameters give several names, e.g. ?name=a&name=b gives {a, b}. An absent
    // parameter gives an empty set, which the registry treats as no name restriction.
    val includeNames: Set<String> = uriInfo.queryParameters["name"]?.toSet().orEmpty()
    // Only the first "filter-name" value is used, and any later ones are ignored.
    val filterName: String? = uriInfo.queryParameters["filter-name"]?.firstOrNull()

    val contentType = TextFormat.chooseContentType(acceptHeader)

    // The body runs when the JAX-RS runtime writes the response, so metrics are collected at that
    // point rather than inside this method. use closes the writer together with the response
    // stream.
    val stream = StreamingOutput { os: OutputStream? ->
      BufferedWriter(OutputStreamWriter(os)).use { writer ->
        val enumeration = collectorRegistry.filteredMetricFamilySamples(includeNames)
        TextFormat.writeFormat(contentType, writer, applyFilter(filterName, enumeration))
        writer.flush()
      }
    }
    return Response.ok(stream, contentType).build()
  }

  /**
   * Returns the families unchanged unless a filter name was requested and a filter implementation
   * is bound.
   */
  private fun applyFilter(filterName: String?, metrics: Enumeration<Collector.MetricFamilySamples>): Enumeration<Collector.MetricFamilySamples> {
    return if (filterName == null || prometheusMetricsFilter == null) metrics else prometheusMetricsFilter.filterMetrics(PrometheusMetricsFilter.Filter(filterName), metrics)
  }
}
