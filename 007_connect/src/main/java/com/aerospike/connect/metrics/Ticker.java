/*
 * Periodically logs the connector's timers from the aerospike registry, but only when the ticker
 * is enabled in configuration. After bean construction it schedules a task on a java.util.Timer
 * that runs immediately and then once per configured period. Each run walks the registry, keeps
 * meters whose names start with the connector prefix, and logs every such timer as its name and
 * tags with count, throughput and mean latency.
 */
package com.aerospike.connect.metrics;

import com.aerospike.connect.app.Configuration;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.config.NamingConvention;

import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class Ticker {

    private static final Logger logger = LogManager.getLogger();

    public Ticker(Configuration config, @Qualifier("aerospike") MeterRegistry registry) {
        this.config = config.getTicker();
        this.registry = registry;
    }

    @PostConstruct
    public void run() {

        if ( ! config.isEnabled() ) {
            return;
        }

        Duration period = config.getPeriod();
        TimerTask task = new TickerTask(this.registry, period, logger);
        java.util.Timer timer = new java.util.Timer();
        // Zero delay gives a first report at startup; later runs repeat every period, converted to
        // milliseconds.
        timer.schedule(task, 0, period.toMillis());

        logger.debug("Ticker started - reporting period: {}", period);
    }

    static class TickerTask extends TimerTask {

        public TickerTask(MeterRegistry registry, Duration period, Logger logger) {
            this.registry = registry;
            this.period = period;
            this.logger = logger;
        }

        @Override
        public void run() {
            for (Meter meter : registry.getMeters()) {
                // Meters whose names lack the connector prefix are never reported.
                if ( ! meter.getId().getName().startsWith(ConnectorMetrics.PREFIX) ) {
                    continue;
                }
                logMeter(meter);
            }
        }

        private void logMeter(Meter meter) {
            Meter.Id id = meter.getId();
            switch ( id.getType()) {
                case TIMER:
                    // The supplier form builds the string only when info logging is enabled.
                    logger.info(() -> formatTimer((io.micrometer.core.instrument.Timer) meter));
                    break;

                default:
                    // Only timers are reported.
                    break;
            }
        }

        private String formatTimer(io.micrometer.core.instrument.Timer timer) {

            String name = meterName(timer);

            long count = timer.count();
            // Count divided by the period in seconds, truncated: 500 timings over a 10000 ms
            // period gives 1000*500/10000 = 50/s. The registry is built from the same configured
            // period, so count covers one step.
            long tp = 1000 * count / period.toMillis();
            long mean = (long) timer.mean(TimeUnit.MILLISECONDS);

            return String.format("%s: count: %d, throughput: %d/s, mean: %d ms",
                        name, count, tp, mean);
        }

        private String meterName(Meter meter) {

            Meter.Id id = meter.getId();
            // The identity convention keeps the raw dotted name and tag keys, giving for example
            // as.kafka.msg(status=<status>,topic=orders).
            String name = id.getConventionName(NamingConvention.identity);
            String tags = id.getConventionTags(NamingConvention.identity)
                    .stream()
                    .map(tag -> String.format("%s=%s", tag.getKey(), tag.getValue()))
                    .collect(Collectors.joining(","));

            return String.format("%s(%s)", name, tags);
        }

        private MeterRegistry registry;
        private Duration period;
        private Logger logger;
    }

    private final Configuration.Ticker config;
    private final MeterRegistry registry;
}
