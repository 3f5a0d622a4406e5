package com.aerospike.connect.web;

import com.aerospike.connect.data.Key;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A publish request: the message stream and the route (the path after /publish/), with the topic and record key
 * found while it is processed, and an ID that tells it apart in the request log.
 */
public class ConnectorRequest {
	static final Logger logger = LogManager.getLogger();

	private static final AtomicLong nextID = new AtomicLong();

	private final long uniqueID = nextID.incrementAndGet();
	private final InputStream input;
	private final String route;
	private String topic;
	private Key key;

	public ConnectorRequest(InputStream input, String route, RequestListener listener) {
		this.input = input;
		this.route = route;
	}

	public long getUniqueID() {
		return uniqueID;
	}

	public InputStream getInput() {
		return input;
	}

	public String getRoute() {
		return route;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public Key getKey() {
		return key;
	}

	public void setKey(Key key) {
		this.key = key;
	}
}
