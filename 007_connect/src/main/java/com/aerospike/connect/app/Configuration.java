/*
 * Holds the connector settings that Spring binds from properties under the connector prefix, with
 * defaults coming from field initializers and the Kafka constructor. Nested Routing, Kafka and
 * Ticker objects group the topic routing, producer and periodic ticker settings. Once binding
 * completes, the whole tree is written to the log as YAML.
 */
package com.aerospike.connect.app;

import com.aerospike.connect.kafka.Router;
import com.aerospike.connect.util.YamlUtils;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import org.springframework.util.unit.DataSize;

@Component
@ConfigurationProperties(prefix = "connector")
public class Configuration {
	private static final Logger logger = LogManager.getLogger();

	private String format = "json";
	private Kafka kafka = new Kafka();
	private Routing routing = new Routing();
	private Ticker ticker = new Ticker();

	/**
	 * Runs after property binding, so the logged YAML shows the values in effect rather than only
	 * the defaults.
	 */
	@PostConstruct
	public void dumpToLog() {
		logger.info("Application config:\n{}", toYaml());
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public Kafka getKafka() {
		return kafka;
	}

	public void setKafka(Kafka kafka) {
		this.kafka = kafka;
	}

	public Routing getRouting() {
		return routing;
	}

	public void setRouter(Routing routing) {
		this.routing = routing;
	}

	public Ticker getTicker() {
		return ticker;
	}

	public void setTicker(Ticker ticker) {
		this.ticker = ticker;
	}

	public String toYaml() {
		return YamlUtils.dump(this);
	}

	public static class Routing {
		private String topic;
		/**
		 * Routing defaults to static mode; topic stays null unless configured.
		 */
		private Router.Mode mode = Router.Mode.STATIC;

		public String getTopic() {
			return topic;
		}

		public void setTopic(String staticTopic) {
			this.topic = staticTopic;
		}

		public Router.Mode getMode() {
			return mode;
		}

		public void setMode(Router.Mode mode) {
			this.mode = mode;
		}
	}

	/**
	 * The serializer settings are left out of the YAML dump.
	 */
	@YamlUtils.ToYaml(exclude = {"valueSerializer", "keySerializer"})
	public static class Kafka extends KafkaProperties.Producer {
		private int producerPoolSize = 1;
		// Candidate locations for extra producer properties, in Spring resource syntax such as the
		// classpath: prefix of the default.
		private List<String> producerPropertiesLocation = Arrays.asList("classpath:producer.properties");

		// Starts from Spring Boot's producer defaults and overrides the client id, acks "1"
		// (leader acknowledgement only), a single local broker at localhost:9092 and a
		// 1000012-byte batch size; bound properties then replace any of these.
		public Kafka() {
			setClientId("com.aerospike.kafka");
			setAcks("1");
			setBootstrapServers(Arrays.asList("localhost:9092"));
			setBatchSize(DataSize.ofBytes(1000012));
		}

		public int getProducerPoolSize() {
			return producerPoolSize;
		}

		public void setProducerPoolSize(int producerPoolSize) {
			this.producerPoolSize = producerPoolSize;
		}

		public List<String> getProducerPropertiesLocation() {
			return producerPropertiesLocation;
		}

		public void setProducerPropertiesLocation(List<String> producerPropertiesLocation) {
			this.producerPropertiesLocation = producerPropertiesLocation;
		}
	}

	public static class Ticker {
		private boolean enabled = true;
		/**
		 * The ticker is enabled by default with a 10 second period.
		 */
		private Duration period = Duration.ofSeconds(10);

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public Duration getPeriod() {
			return period;
		}

		public void setPeriod(Duration period) {
			this.period = period;
		}
	}
}
