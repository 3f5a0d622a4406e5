/*
 * Completes the response once Kafka reports the outcome of an asynchronous send: a null exception
 * means the record was acknowledged and the response gets OK, otherwise it gets an error. Each
 * outcome is logged against the request held by the response.
 */
package com.aerospike.connect.kafka;

import com.aerospike.connect.util.RequestLog;
import com.aerospike.connect.web.ConnectorResponse;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.RecordMetadata;

public class ProducerCallback implements Callback {

    private ConnectorResponse response;

    public ProducerCallback(ConnectorResponse response) {
        this.response = response;
    }

    /**
     * Kafka calls this from its producer I/O thread, so work done here delays other sends.
     */
    public void onCompletion(RecordMetadata meta, Exception error) {
        if (error == null) {
            success(meta);
        } else {
            failure(error);
        }
    }

    public void success(RecordMetadata meta) {
        RequestLog.messageSend(response.getRequest(), meta);

        response.sendOk();
    }

    public void failure(Exception error) {
        RequestLog.messageSendingError(response.getRequest(), error);

        response.sendError();
    }
}
