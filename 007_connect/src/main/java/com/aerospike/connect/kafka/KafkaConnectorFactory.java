/*
 * Builds a KafkaConnector from application Configuration. It creates a producer pool from the
 * Kafka settings plus an optional extra properties file, a message creator factory for the
 * configured format, and a Router for the routing mode and topic. Spring injects the application
 * context and resource locator into this component. The finished connector is then passed through
 * the context's bean factory so Spring injection is applied to it. Configuration problems surface
 * as exceptions on this path.
 */
package com.aerospike.connect.kafka;

import com.aerospike.connect.app.Configuration;
import com.aerospike.connect.app.ResourceLocator;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

@Component
public class KafkaConnectorFactory {

    private static final Logger logger = LogManager.getLogger();

    @Autowired
    private ApplicationContext context;

    @Autowired
    private ResourceLocator resourceLocator;

    /**
     * Each call builds a new producer pool, so calling it more than once creates a new set of
     * Kafka clients each time.
     */
    public KafkaConnector createConnector(Configuration cfg) {
        logger.info("Creating new Kafka connector instance: {}", cfg);

        ProducerFactory<byte[], byte[]> producers = createProducerFactory(cfg.getKafka());

        // An unknown format throws a ConfigException here, after the producer pool has already
        // been built.
        MessageCreatorFactory messageCreatorFactory = MessageCreatorFactory.newMessageCreatorFactory(cfg.getFormat());

        Router router = new Router(cfg.getRouting().getMode(), cfg.getRouting().getTopic());

        AutowireCapableBeanFactory beanFactory = context.getAutowireCapableBeanFactory();

        KafkaConnector connector = new KafkaConnector(producers, messageCreatorFactory, router);

        // autowireBean applies Spring injection to an object created with new, which Spring would
        // otherwise not process.
        beanFactory.autowireBean(connector);

        return connector;
    }

    /**
     * Starts from the properties built by the Kafka config and overlays entries from the extra
     * file; putAll means file entries win on any duplicate key, so a client.id in the file
     * replaces the configured one.
     */
    private Map<String, Object> buildProducerProperties(Configuration.Kafka kafkaConfig) {
        Map<String, Object> props = kafkaConfig.buildProperties();

        // check for an extra config
        List<String> location = kafkaConfig.getProducerPropertiesLocation();

        Resource extras = resourceLocator.findResource(location);

        // A null result is treated as no file present, which is only logged and not an error.
        if (extras == null) {
            logger.info("No producer properties file found: {}", location);
        } else {
            logger.info("Loading extra producer config from {}", extras);
            props.putAll(loadProperties(extras));
        }

        return props;
    }

    /**
     * Reads a Java properties resource into a plain string map; a read failure becomes a Kafka
     * ConfigException naming the file.
     */
    private Map<String, String> loadProperties(Resource resource) {
        Properties props = new Properties();

        try {
            props.load(resource.getInputStream());
        } catch (IOException error) {
            throw new ConfigException("Error loading properties from " + resource.getFilename(), error);
        }

        Map<String, String> map = new HashMap<>();
        Enumeration<?> e = props.propertyNames();

        while (e.hasMoreElements()) {
            // The cast holds because Properties.load only stores String keys.
            String key = (String) e.nextElement();
            map.put(key, props.getProperty(key));
        }

        return map;
    }

    /**
     * Key and value serializers both pass byte arrays through, since the message creators already
     * produce encoded bytes.
     */
    private ProducerFactory<byte[], byte[]> createProducerFactory(Configuration.Kafka kafkaConfig) {
        return new PooledProducerFactory<>(
                kafkaConfig.getProducerPoolSize(),
                buildProducerProperties(kafkaConfig),
                new ByteArraySerializer(),
                new ByteArraySerializer()
        );
    }
}
