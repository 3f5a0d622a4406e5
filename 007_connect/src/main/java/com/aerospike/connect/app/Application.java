/*
 * Boots the connector as a Spring application that can also run as a deployed WAR: Spring scans
 * the com.aerospike.connect packages, registers servlet components from the web package, and
 * autowires the bound configuration, connector factory and metrics registry into this class. The
 * KafkaConnector bean is built from that configuration through the factory, and the version and
 * meter registry are exposed through getters.
 */
package com.aerospike.connect.app;

import com.aerospike.connect.kafka.KafkaConnector;
import com.aerospike.connect.kafka.KafkaConnectorFactory;

import io.micrometer.core.instrument.MeterRegistry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.session.SessionAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;

@SpringBootApplication(scanBasePackages = "com.aerospike.connect",
		exclude = {SessionAutoConfiguration.class})
@ServletComponentScan(basePackages = "com.aerospike.connect.web") // registers KafkaServlet in an embedded container
public class Application extends SpringBootServletInitializer {
	private static final Logger logger = LogManager.getLogger();

    @Autowired
    private ApplicationContext context;
    @Autowired
	private Configuration config;
    @Autowired
	private KafkaConnectorFactory connectorFactory;
    @Autowired
	private ResourceLocator resourceLocator;
    @Autowired
    private MeterRegistry registry;

    // Runs when a servlet container starts the application; the logging property is set first so
    // it is already in place when Spring Boot picks its logging system, and the error page filter
    // is not registered.
    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder builder) {
    	disableSpringBootLoggingSystemAutoconfiguration();
    	setRegisterErrorPageFilter(false);
        builder.sources(Application.class);
        return builder;
    }

	private void disableSpringBootLoggingSystemAutoconfiguration() {
		// With this system property set to NONE, Spring Boot installs no logging system of its
		// own, so Log4j keeps its own configuration.
		System.setProperty(LoggingSystem.SYSTEM_PROPERTY,
				LoggingSystem.NONE);
	}

    public String getVersion() {
    	// Returns null when the property is absent from the environment.
    	return context.getEnvironment().getProperty("aerospike.connect.kafka.version");
    }

    @Bean
    public KafkaConnector kafkaConnector() {
		// Spring calls this to create the singleton bean, with config already injected and bound.
		return connectorFactory.createConnector(config);
    }

    public MeterRegistry getMeterRegistry() {
    	return registry;
    }
}
