/*
 * Serves the connector's metrics in Prometheus text format under the prometheus path. A private
 * collector registry is filled once at construction with a PrometheusExports built from the
 * connector name and the Codahale registry, and it is the only source of samples. Each GET picks a
 * format from the Accept header, filters by the repeated name query parameter and streams the
 * result.
 */
package com.aerospike.connect.outbound.server.manage.service

import com.aerospike.connect.logging.AboutConnector
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.codahale.metrics.MetricRegistry
import io.prometheus.client.CollectorRegistry
import io.prometheus.client.exporter.common.TextFormat
import io.swagger.annotations.Api
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import javax.inject.Inject
import javax.inject.Singleton
import javax.ws.rs.GET
import javax.ws.rs.HeaderParam
import javax.ws.rs.Path
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response
import javax.ws.rs.core.StreamingOutput
import javax.ws.rs.core.UriInfo

@Api(value = "prometheus")
@Path("/prometheus")
@Singleton
class PrometheusMetricsWebService @Inject constructor(aboutConnector: AboutConnector,
                                                      val metricRegistry: AerospikeMetricRegistry) {
  private val collectorRegistry = CollectorRegistry()

  init {
    // The cast requires the injected registry to be a Codahale MetricRegistry; otherwise
    // construction throws ClassCastException.
    collectorRegistry.register(PrometheusExports(aboutConnector.name, metricRegistry as MetricRegistry))
  }

  @GET
  fun metrics(@HeaderParam("Accept") acceptHeader: String?, @Context uriInfo: UriInfo): Response {
    // With no name parameter the set is empty, which the Prometheus client treats as selecting
    // every metric family.
    val includedNames = uriInfo.queryParameters["name"]?.toSet() ?: emptySet()
    val contentType = TextFormat.chooseContentType(acceptHeader)

    return Response.ok(
      StreamingOutput { os ->
        BufferedWriter(OutputStreamWriter(os)).use { writer ->
          TextFormat.writeFormat(
            contentType, writer,
            collectorRegistry.filteredMetricFamilySamples(includedNames)
          )
          writer.flush()
        }
      }, contentType
    ).build()
  }
}
