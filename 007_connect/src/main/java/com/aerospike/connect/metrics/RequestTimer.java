/*
 * Times one request: start stores the request and begins a sample on the given registry's clock,
 * and stop must follow on the same instance, recording into a message timer tagged with the
 * response status and, when non-empty, the request's topic.
 */
package com.aerospike.connect.metrics;

import com.aerospike.connect.web.ConnectorRequest;
import com.aerospike.connect.web.ConnectorResponse;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;

public class RequestTimer {
    public RequestTimer(MeterRegistry registry) {
        this.registry = registry;
    }

    public void start(ConnectorRequest request) {
        this.request = request;
        this.sample = Timer.start(registry);
    }

    public long stop(ConnectorResponse response) {

        ConnectorResponse.Status status = response.getStatus();
        Tags tags = Tags.of("status", status.toString());

        String topic = request.getTopic();
        if ( topic != null && ! topic.isEmpty() ) {
            tags = tags.and("topic", topic);
        }

        Timer timer = ConnectorMetrics.messageTimer(tags);
        // Returns the elapsed time in nanoseconds.
        return sample.stop(timer);
    }

    private MeterRegistry registry;
    private ConnectorRequest request;
    private Timer.Sample sample;
}
