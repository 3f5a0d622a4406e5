package com.aerospike.connect.web;

import java.io.EOFException;
import java.nio.channels.ClosedChannelException;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;

/**
 * Records async lifecycle events for one request; the flags are only ever set, never cleared.
 */
public class RequestListener  implements AsyncListener {
    
    private Throwable asyncError = null;
    private boolean isComplete = false;
    private boolean isTimeout = false;
    
    public RequestListener(AsyncContext async) {
        async.addListener(this);
    }
    
    public boolean isDone() {
        // True once the container has completed, timed out or reported an error for the request.
        return isComplete || isTimeout || asyncError != null;
    }
    
    // asyncError means the request has failed, e.g. due to a client disconnect.
    // A disconnect presents as an EOFException or a ClosedChannelException and is
    // logged at debug level; any other error is logged as a warning.
    
    @Override
    public void onError(AsyncEvent event) {
        // If the event carries no throwable, asyncError stays null and the error does not make
        // isDone true.
        asyncError = event.getThrowable();
        if (asyncError instanceof EOFException || asyncError instanceof ClosedChannelException) {
            ConnectorRequest.logger.debug("Async request was aborted by client.");
        } else {
            ConnectorRequest.logger.warn("Async request generated error", asyncError);
        }
        
    }

    @Override
    public void onComplete(AsyncEvent event) {
        isComplete = true;
    }

    @Override
    public void onTimeout(AsyncEvent event) {
        isTimeout = true;
    }

    @Override
    public void onStartAsync(AsyncEvent event) {
        
    }
    

}
