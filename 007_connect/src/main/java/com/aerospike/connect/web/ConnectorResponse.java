package com.aerospike.connect.web;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectorResponse {
    
    // ================== INNER CLASS ==============

    // Response status. A response is marked ABORTED when the request is already
    // done (completed, timed out or failed) by the time it is sent. This information
    // can be tracked by components in the response path.
    public static enum Status {
        IN_FLIGHT,
        SUCCESS,
        NOT_SUPPORTED,
        ERROR,
        ABORTED
    }

    /**
     * Stays IN_FLIGHT until one of the send methods is called; getStatus reports it only after
     * that.
     */
    private Status status = Status.IN_FLIGHT;

    // ================== members ==============
    
    private final static Logger logger = LogManager.getLogger();

    private HttpServletResponse response;
    private ConnectorRequest request;
    private RequestListener listener;
    private Runnable onCompleteHandler;

    // ================== construction ==============

    public ConnectorResponse(HttpServletResponse response, ConnectorRequest request, RequestListener listener) {
        super();
        this.response = response;
        this.request = request;
        this.listener = listener;
    }
    
    // ================== public functions ============== 
    
    // Set a handler to be run after the response is sent.
    //
    public void onComplete(Runnable handler) {
        this.onCompleteHandler = handler;
    }
    
    // Send an "ok" response (200 OK). 
    //
    public void sendOk() {
        sendResponse(Status.SUCCESS);
    }
    
    // Send a not supported response (501)
    //
    public void sendNotSupported() {
        sendResponse(Status.NOT_SUPPORTED);
    }
    
    // Send a generic error response (500 Internal Server Error)           
    //
    public void sendError() {
        sendResponse(Status.ERROR);
    }
     
    // Get connector request related to this response.
    //
    public ConnectorRequest getRequest() {
        return this.request;
    }

    // Get related request status when a response is sent or an error occurs.
    //
    public Status getStatus() {
        return this.status;
    }
    
    // ================== private functions ============== 
    
    private void sendResponse(Status status) {
        // Once the container has ended the request, no HTTP status is written and the status
        // becomes ABORTED instead of the requested one.
        if (this.listener.isDone()) {
            this.status = Status.ABORTED;
        } else {
            this.status = status;
            response.setStatus(getHttpStatusCode(status));
        }
        // The handler runs on aborted sends too, so completion bookkeeping happens for every
        // response. Each further send call runs it again.
        callHandler(onCompleteHandler);
    }
    
    private void callHandler(Runnable handler) {
        if (handler != null) {
            try {
                handler.run();
            } catch (Exception e) {
                logger.error("Handler raised exception",e);
            }
        }
    }
    
    private int getHttpStatusCode(Status status) {
        switch(status) {
        case SUCCESS: return HttpServletResponse.SC_OK;
        case NOT_SUPPORTED: return HttpServletResponse.SC_NOT_IMPLEMENTED;
        // ERROR and any other status map to 500.
        default: return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }
    }
        
}
