// Stand-in for Confluent's TopicNameStrategy (not served): subject "<topic>-key" or "<topic>-value".
package io.confluent.kafka.serializers.subject;

import org.apache.avro.Schema;

public class TopicNameStrategy implements SubjectNameStrategy {
    @Override
    public String subjectName(String topic, boolean isKey, Schema schema) {
        return topic + (isKey ? "-key" : "-value");
    }
}
