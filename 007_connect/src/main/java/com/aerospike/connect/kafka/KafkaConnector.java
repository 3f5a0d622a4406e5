/*
 * Handles one connector request from start to finish. It takes a fresh MessageCreator and parses
 * the body once through a CompositeHandler that combines a KeyExtractor with the creator's
 * handler. It then routes the extracted key to a topic and sends the record through a producer
 * from the factory. The request is tagged with topic and key and logged before sending, and the
 * reply is written later by ProducerCallback. I/O, parse and unsupported-format failures are
 * caught here and answered at once.
 */
package com.aerospike.connect.kafka;

import com.aerospike.connect.data.Key;
import com.aerospike.connect.handler.CompositeHandler;
import com.aerospike.connect.handler.ContentHandler;
import com.aerospike.connect.handler.KeyExtractor;
import com.aerospike.connect.parser.ParseException;
import com.aerospike.connect.parser.RecordParser;
import com.aerospike.connect.parser.UnsupportedMessageFormatException;
import com.aerospike.connect.util.RequestLog;
import com.aerospike.connect.web.ConnectorRequest;
import com.aerospike.connect.web.ConnectorResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.kafka.clients.producer.Producer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KafkaConnector {

    private static final Logger logger = LogManager.getLogger();

    private final ProducerFactory<byte[], byte[]> producerFactory;
    private final MessageCreatorFactory messageCreatorFactory;

    private final Router router;

    public KafkaConnector(
            ProducerFactory<byte[], byte[]> producerFactory,
            MessageCreatorFactory messageCreatorFactory,
            Router router) {

        this.producerFactory = producerFactory;
        this.messageCreatorFactory = messageCreatorFactory;
        this.router = router;
    }

    public void process(ConnectorRequest request, ConnectorResponse response) {
        try {
            // A new creator per request matters because creators keep their output buffers as
            // instance state.
            MessageCreator creator = messageCreatorFactory.getMessageCreator();

            Record record = createRecord(creator, request.getInput(), request.getRoute());

            // Topic and key are stored on the request before the processed-request log entry so
            // that entry can report them.
            request.setTopic(record.getTopic());
            request.setKey(record.getKey());

            RequestLog.requestProcessed(request);

            // No response is written on this path; ProducerCallback sends OK or error once the
            // producer reports the outcome of the send.
            sendRecord(record, response);
        } catch (IOException e) {
            logger.error("Error processing request payload", e);

            RequestLog.requestProcessingError(request, e);

            response.sendError();
        } catch (UnsupportedMessageFormatException e) {
            logger.error("Error processing request payload", e);

            RequestLog.requestProcessingError(request, e);

            response.sendNotSupported();
        } catch (ParseException e) {
            logger.error("Error processing request payload", e);

            RequestLog.requestProcessingError(request, e);

            response.sendError();
        }
    }

    /**
     * The key is only read from the extractor after parse() returns, so routing and the creator's
     * buffer copy both depend on the whole body having been parsed.
     */
    private Record createRecord(MessageCreator creator, InputStream request, String requestRoute)
            throws IOException, ParseException {

        ContentHandler handler = creator.getContentHandler(request);
        KeyExtractor extractor = new KeyExtractor();

        RecordParser parser = new RecordParser(request, new CompositeHandler(List.of(extractor, handler)));
        parser.parse();

        Key key = extractor.getKey();
        // Depending on the router mode, the topic may come from the key, the request route or the
        // configured fallback topic.
        String topic = router.routeMessage(key, requestRoute);

        return creator.createRecord(topic, key);
    }

    private void sendRecord(Record record, ConnectorResponse response) {
        // The producer comes from a shared pool and is not closed after the send.
        Producer<byte[], byte[]> producer = producerFactory.createProducer();
        ProducerCallback callback = new ProducerCallback(response);

        producer.send(record.getProducerRecord(), callback);
    }

}
