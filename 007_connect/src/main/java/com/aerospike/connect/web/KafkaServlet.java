package com.aerospike.connect.web;

import com.aerospike.connect.app.Application;
import com.aerospike.connect.kafka.KafkaConnector;
import com.aerospike.connect.metrics.RequestTimer;
import com.aerospike.connect.util.RequestLog;

import io.micrometer.core.instrument.MeterRegistry;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.AsyncContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

// HTTP Servlet:
//
// URL: http://<host>:<port>/publish
//
// Supports async requests; the request is completed when the connector
// sends a response, unless the request is already done.

@WebServlet(urlPatterns = "/publish/*", asyncSupported = true, loadOnStartup=1 )
public class KafkaServlet extends HttpServlet {

    // ================== members ==============

    private final static Logger logger = LogManager.getLogger();
    
    private static final long serialVersionUID = 1L;

    private MeterRegistry registry;
    
    // ================== construction ==============

    public KafkaServlet() {
        super();
    }
    
    /**
     * The meter registry is fetched once from the Spring context, which must already exist when
     * the servlet loads at startup.
     */
    @Override
    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);
        Application app = getApplication();
        this.registry = app.getMeterRegistry();
    }

    // ================== public functions ============== 
    
    @Override
    protected void doPost(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
        // Async mode keeps the exchange open after doPost returns, so the connector can respond
        // later. Only the onComplete handler below ends it.
        AsyncContext async = servletRequest.startAsync();
        // The listener registers itself on this context, so later timeout, error and completion
        // events set its done flags.
        RequestListener listener = new RequestListener(async);
        ConnectorRequest request = wrapRequest(servletRequest, listener);
        ConnectorResponse response = wrapResponse(servletResponse, request, listener);
        
        RequestLog.requestReceived(request, servletRequest);
        
        RequestTimer timer = new RequestTimer(this.registry);
        timer.start(request);
        
        // publish is completed when a response is generated.
        response.onComplete(() -> {
            // Elapsed time in nanoseconds, measured from timer.start above.
            long ns = timer.stop(response);
            RequestLog.completed(request, ns);
            // After a timeout, error or completion the container has already ended the request;
            // only a live request is completed here.
            if (!listener.isDone()) {
                async.complete();
            }
        });
        
        // The connector bean is looked up on every request, not cached.
        KafkaConnector connector = getConnector();
        connector.process(request, response);
    }
    
    // Minimal support for ping
    //
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        logger.debug("Ping at {} from {} via {}", request.getRequestURL(), request.getRemoteAddr(), request.getProtocol());
        // Ping answers 200 with no body.
        response.setStatus(HttpServletResponse.SC_OK);
    }
    
    // ================== private functions ============== 
    
    /**
     * Bundle the servlet request's input stream and route into a connector request.
     *
     * @param servletRequest the incoming servlet request
     * @param listener gets async request events
     * @return request to pass to the request handlers 
     * @throws IOException if the request stream cannot be obtained
     */
    private ConnectorRequest wrapRequest(HttpServletRequest servletRequest, RequestListener listener) throws IOException {
        InputStream input = servletRequest.getInputStream();
        String route = getRoute(servletRequest);
        ConnectorRequest request = new ConnectorRequest(input, route, listener );
        return request;
    }
    
    private ConnectorResponse wrapResponse(HttpServletResponse servletResponse, ConnectorRequest request, RequestListener listener) {
        ConnectorResponse response = new ConnectorResponse(servletResponse, request, listener);
        return response;
    }
    
    /**
     * Returns the path after /publish/, or null if there is none.
     */
    private String getRoute(HttpServletRequest request) {
        // A request to /publish alone has no path info and yields a null route.
        String pathInfo = request.getPathInfo();
        if (pathInfo == null) {
            return null;
        }
        // remove the leading slash
        return pathInfo.substring(1);
    }
    
    private Application getApplication() {
        return getWebApplicationContext().getBean(Application.class);
    }
    
    private KafkaConnector getConnector() {
        return getWebApplicationContext().getBean(KafkaConnector.class);
    }
    

    private WebApplicationContext getWebApplicationContext() {
        return WebApplicationContextUtils.getWebApplicationContext(getServletContext());
    }
    
}
