// Stand-in for Confluent's KafkaAvroSerializerConfig (io.confluent:kafka-avro-serializer is not served): the
// serializer settings the Kafka outbound connector (036 KafkaOutboundConfig) validates and the serializer reads.
package io.confluent.kafka.serializers;

import io.confluent.kafka.serializers.subject.TopicNameStrategy;
import org.apache.kafka.common.config.ConfigDef;

public class KafkaAvroSerializerConfig {
    public static final String SCHEMA_REGISTRY_URL_CONFIG = "schema.registry.url";
    public static final String AUTO_REGISTER_SCHEMAS = "auto.register.schemas";
    public static final String KEY_SUBJECT_NAME_STRATEGY = "key.subject.name.strategy";
    public static final String VALUE_SUBJECT_NAME_STRATEGY = "value.subject.name.strategy";

    /**
     * Defines only these four settings, while Confluent's config has many more; ConfigDef.parse
     * ignores keys it does not define, so such props are dropped here.
     */
    public static ConfigDef baseConfigDef() {
        return new ConfigDef()
            .define(SCHEMA_REGISTRY_URL_CONFIG, ConfigDef.Type.LIST, ConfigDef.Importance.HIGH,
                "URLs of the schema registry")
            .define(AUTO_REGISTER_SCHEMAS, ConfigDef.Type.BOOLEAN, true, ConfigDef.Importance.MEDIUM,
                "register a schema not yet registered")
            .define(KEY_SUBJECT_NAME_STRATEGY, ConfigDef.Type.CLASS, TopicNameStrategy.class,
                ConfigDef.Importance.MEDIUM, "subject name of a key schema")
            .define(VALUE_SUBJECT_NAME_STRATEGY, ConfigDef.Type.CLASS, TopicNameStrategy.class,
                ConfigDef.Importance.MEDIUM, "subject name of a value schema");
    }
}
