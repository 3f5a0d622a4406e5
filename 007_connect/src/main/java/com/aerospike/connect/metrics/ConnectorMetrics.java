/*
 * Builds an in-memory Micrometer registry that counts in steps of the configured ticker period and
 * adds it to the global registry, so static callers can record into it. Timers fetched through
 * messageTimer come from the global registry and are therefore kept in this registry as well.
 */
package com.aerospike.connect.metrics;

import com.aerospike.connect.app.Configuration;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.simple.CountingMode;
import io.micrometer.core.instrument.simple.SimpleConfig;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class ConnectorMetrics {
    public static final String PREFIX = "as.kafka.";
    private static final String MESSAGE_TIMER = PREFIX + "msg";

    public ConnectorMetrics(Configuration config) {
        this.registry = createInMemoryStepRegistry(config);

        // We make it a 'global' meter registry so that we can access
        // it through the static API in other code.
        Metrics.globalRegistry.add(this.registry);
    }

    /**
     * Returns the existing timer for this name and tag set or creates one, so each distinct tag
     * combination has its own timer.
     */
    public static Timer messageTimer(Tags tags) {
        return Metrics.globalRegistry.timer(MESSAGE_TIMER, tags);
    }

    @Bean
    @Qualifier("aerospike")
    private MeterRegistry createInMemoryStepRegistry(Configuration config) {
        // In the constructor the field is still unset, so a new registry is built; any later call
        // returns that same instance.
        if (registry != null) {
            return registry;
        }
        SimpleConfig stepConfig = new StepConfig(config.getTicker().getPeriod());
        return new SimpleMeterRegistry(stepConfig, Clock.SYSTEM);
    }

    private final MeterRegistry registry;

    static class StepConfig implements SimpleConfig {
            private Duration step;

        public StepConfig(Duration step) {
            this.step = step;
        }

        /**
         * STEP mode reports the counts of the last completed period instead of a running total.
         */
        public CountingMode mode() {
            return CountingMode.STEP;
        }

        public Duration step() {
            return step;
        }

        public String get(String key) {
            return null;
        }
    }
}
