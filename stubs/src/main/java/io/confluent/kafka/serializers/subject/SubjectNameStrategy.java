// Stand-in for Confluent's subject name strategy (io.confluent:kafka-avro-serializer is not served): the subject
// under which KafkaAvroSerializer registers a schema.
package io.confluent.kafka.serializers.subject;

import org.apache.avro.Schema;

public interface SubjectNameStrategy {
    String subjectName(String topic, boolean isKey, Schema schema);
}
