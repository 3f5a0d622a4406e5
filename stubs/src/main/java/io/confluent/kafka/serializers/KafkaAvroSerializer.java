// Stand-in for Confluent's KafkaAvroSerializer (io.confluent:kafka-avro-serializer is not served), as the Kafka
// outbound connector (036 KafkaOutboundGuiceModule, 039 KafkaAvroOutboundRecordGenerator) calls it: configured
// from the format's props (KafkaAvroSerializerConfig) for keys or values, it writes Confluent's wire format:
// magic byte 0, the schema id (4 bytes, big-endian), then the Avro binary encoding of the record. The id comes
// from the in-process registry of the configured schema.registry.url, under the subject the configured
// subject name strategy gives.
package io.confluent.kafka.serializers;

import io.confluent.kafka.schemaregistry.testutil.MockSchemaRegistry;
import io.confluent.kafka.serializers.subject.SubjectNameStrategy;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;

public class KafkaAvroSerializer implements Serializer<Object> {
    public static final byte MAGIC_BYTE = 0;

    private boolean isKey;
    private String registryUrl;
    private boolean autoRegister;
    private SubjectNameStrategy subjectNameStrategy;

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
        Map<String, Object> parsed = KafkaAvroSerializerConfig.baseConfigDef().parse(configs);
        this.isKey = isKey;
        this.registryUrl = String.join(",", (List<String>) parsed.get(KafkaAvroSerializerConfig.SCHEMA_REGISTRY_URL_CONFIG));
        this.autoRegister = (Boolean) parsed.get(KafkaAvroSerializerConfig.AUTO_REGISTER_SCHEMAS);
        Class<?> strategy = (Class<?>) parsed.get(isKey
            ? KafkaAvroSerializerConfig.KEY_SUBJECT_NAME_STRATEGY
            : KafkaAvroSerializerConfig.VALUE_SUBJECT_NAME_STRATEGY);
        try {
            this.subjectNameStrategy = (SubjectNameStrategy) strategy.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new SerializationException("cannot create subject name strategy " + strategy, e);
        }
    }

    @Override
    public byte[] serialize(String topic, Object record) {
        if (record == null) {
            return null;
        }
        Schema schema = ((GenericContainer) record).getSchema();
        String subject = subjectNameStrategy.subjectName(topic, isKey, schema);
        MockSchemaRegistry registry = MockSchemaRegistry.forUrl(registryUrl);
        int id = autoRegister ? registry.register(subject, schema) : registry.getId(subject, schema);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(MAGIC_BYTE);
            out.write(ByteBuffer.allocate(4).putInt(id).array());
            BinaryEncoder encoder = EncoderFactory.get().directBinaryEncoder(out, null);
            new GenericDatumWriter<>(schema).write(record, encoder);
            encoder.flush();
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            throw new SerializationException("error serializing Avro message for subject " + subject, e);
        }
    }
}
