/*
 * Pulsar IO's part for the Pulsar inbound sink: reads the sink configuration a user gives
 * `pulsar-admin sinks localrun --sink-config-file` (a SinkConfig in YAML) and runs it in Pulsar's own
 * LocalRunner (thread runtime, the sink class from this classpath) against a running broker.
 */
package pulsar.host;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import java.io.File;
import org.apache.pulsar.common.io.SinkConfig;
import org.apache.pulsar.functions.LocalRunner;

public final class SinkLocalRun {
    private SinkLocalRun() {
    }

    /** Arguments: sink-config.yml, broker service URL (pulsar://127.0.0.1:6650). */
    public static void main(String[] args) throws Exception {
        SinkConfig sinkConfig = new ObjectMapper(new YAMLFactory()).readValue(new File(args[0]), SinkConfig.class);
        LocalRunner.builder()
            .sinkConfig(sinkConfig)
            .brokerServiceUrl(args[1])
            .exitOnError(true)
            .build()
            .start(true);
    }
}
