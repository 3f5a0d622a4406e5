// Stand-in for Confluent's RecordNameStrategy (not served): the subject is the record schema's full name.
package io.confluent.kafka.serializers.subject;

import org.apache.avro.Schema;

public class RecordNameStrategy implements SubjectNameStrategy {
    @Override
    public String subjectName(String topic, boolean isKey, Schema schema) {
        return schema.getFullName();
    }
}
