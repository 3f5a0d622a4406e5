// Stand-in for an ESP (event stream processing) server: a small HTTP/1.1 and HTTP/2 receiver that keeps what it
// is sent, for the project's ESP outbound connector (023_outbound http/...) to deliver to. Learnt from the
// connector's own client code (023_outbound http/grpc GrpcClient, GrpcClientPool, GrpcHttpService, marshaller/*):
//   HTTP/1.1: any method and path; the whole body is kept (decompressed if content-encoding: gzip) and the
//             configured status code is answered with an empty body.
//   HTTP/2:   the connector is a plain gRPC client making a unary call whose full method name is the URL path
//             without its leading "/" (e.g. "events"), with a raw byte body and its configured headers as
//             metadata. A 2xx status code is answered with an empty message and Status.OK; any other with
//             Status.UNKNOWN and the trailer "http-status" = the status code, which the client reads.
//             grpc-java's client drops content-encoding and content-length metadata, so a body the connector
//             gzipped arrives with no marker and is kept as sent.
package esp.receiver;

import com.sun.net.httpserver.HttpServer;
import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.HandlerRegistry;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerMethodDefinition;
import io.grpc.Status;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.ServerCalls;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

public final class EspReceiver {

    /** One received request; header names lower-cased, body decompressed if sent with content-encoding: gzip. */
    public record Request(String protocol, String method, String path, Map<String, List<String>> headers,
                          byte[] body) {
        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return protocol + " " + method + " " + path + " " + headers + " " + bodyText();
        }
    }

    private static final Context.Key<Metadata> HEADERS = Context.key("esp-receiver-headers");
    private static final Metadata.Key<String> HTTP_STATUS =
        Metadata.Key.of("http-status", Metadata.ASCII_STRING_MARSHALLER);
    private static final MethodDescriptor.Marshaller<byte[]> BYTES = new MethodDescriptor.Marshaller<>() {
        @Override public InputStream stream(byte[] value) { return new ByteArrayInputStream(value); }
        @Override public byte[] parse(InputStream stream) {
            try { return stream.readAllBytes(); } catch (IOException e) { throw new UncheckedIOException(e); }
        }
    };

    private final int http1Port, http2Port, statusCode;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, ServerMethodDefinition<byte[], byte[]>> methods = new ConcurrentHashMap<>();
    private volatile Consumer<Request> listener = r -> { };
    private ExecutorService http1Executor;
    private HttpServer http1;
    private Server http2;

    public EspReceiver(int http1Port, int http2Port, int statusCode) {
        this.http1Port = http1Port;
        this.http2Port = http2Port;
        this.statusCode = statusCode;
    }

    public synchronized void start() throws IOException {
        http1Executor = Executors.newCachedThreadPool();
        http1 = HttpServer.create(new InetSocketAddress("127.0.0.1", http1Port), 0);
        http1.setExecutor(http1Executor);
        http1.createContext("/", exchange -> {
            try (exchange) {
                Map<String, List<String>> headers = new LinkedHashMap<>();
                exchange.getRequestHeaders().forEach((name, values) ->
                    headers.computeIfAbsent(name.toLowerCase(), k -> new ArrayList<>()).addAll(values));
                String query = exchange.getRequestURI().getRawQuery();
                String path = exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
                byte[] body = exchange.getRequestBody().readAllBytes();
                keep(new Request("HTTP/1.1", exchange.getRequestMethod(), path, headers, body));
                exchange.sendResponseHeaders(statusCode, -1);
            }
        });
        http1.start();

        ServerInterceptor captureHeaders = new ServerInterceptor() {
            @Override
            public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers,
                                                             ServerCallHandler<Q, R> next) {
                return Contexts.interceptCall(Context.current().withValue(HEADERS, headers), call, headers, next);
            }
        };
        http2 = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", http2Port))
            .maxInboundMessageSize(64 * 1024 * 1024)
            .fallbackHandlerRegistry(new HandlerRegistry() {
                @Override
                public ServerMethodDefinition<?, ?> lookupMethod(String methodName, String authority) {
                    return methods.computeIfAbsent(methodName, EspReceiver.this::anyMethod);
                }
            })
            .intercept(captureHeaders)
            .build()
            .start();
    }

    private ServerMethodDefinition<byte[], byte[]> anyMethod(String fullMethodName) {
        MethodDescriptor<byte[], byte[]> descriptor = MethodDescriptor.<byte[], byte[]>newBuilder()
            .setType(MethodDescriptor.MethodType.UNARY).setFullMethodName(fullMethodName)
            .setRequestMarshaller(BYTES).setResponseMarshaller(BYTES).build();
        String path = fullMethodName.startsWith("/") ? fullMethodName : "/" + fullMethodName;
        return ServerMethodDefinition.create(descriptor, ServerCalls.asyncUnaryCall((body, response) -> {
            Metadata metadata = HEADERS.get();
            Map<String, List<String>> headers = new LinkedHashMap<>();
            if (metadata != null) {
                for (String name : metadata.keys()) {
                    if (name.endsWith(Metadata.BINARY_HEADER_SUFFIX)) continue;
                    Iterable<String> values = metadata.getAll(Metadata.Key.of(name, Metadata.ASCII_STRING_MARSHALLER));
                    List<String> list = headers.computeIfAbsent(name.toLowerCase(), k -> new ArrayList<>());
                    if (values != null) values.forEach(list::add);
                }
            }
            keep(new Request("HTTP/2", "POST", path, headers, body));
            if (statusCode >= 200 && statusCode < 300) {
                response.onNext(new byte[0]);
                response.onCompleted();
            } else {
                Metadata trailers = new Metadata();
                trailers.put(HTTP_STATUS, Integer.toString(statusCode));
                response.onError(Status.UNKNOWN.withDescription("HTTP status " + statusCode).asRuntimeException(trailers));
            }
        }));
    }

    private void keep(Request request) {
        byte[] body = request.body();
        if (request.headers().getOrDefault("content-encoding", List.of()).stream().anyMatch("gzip"::equalsIgnoreCase)) {
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = in.readAllBytes();
            } catch (IOException e) {
                System.err.println("ESP receiver: keeping undecodable gzip body as sent: " + e);
            }
        }
        Request kept = new Request(request.protocol(), request.method(), request.path(),
            Collections.unmodifiableMap(request.headers()), body);
        synchronized (requests) {
            requests.add(kept);
        }
        listener.accept(kept);
    }

    public synchronized void stop() {
        if (http1 != null) { http1.stop(0); http1Executor.shutdownNow(); http1 = null; }
        if (http2 != null) {
            http2.shutdownNow();
            try { http2.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            http2 = null;
        }
    }

    public List<Request> requests() {
        synchronized (requests) {
            return List.copyOf(requests);
        }
    }

    public int http1Port() { return http1.getAddress().getPort(); }

    public int http2Port() { return http2.getPort(); }

    public static void main(String[] args) throws Exception {
        EspReceiver receiver = new EspReceiver(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
            args.length > 1 ? Integer.parseInt(args[1]) : 8082, args.length > 2 ? Integer.parseInt(args[2]) : 200);
        receiver.listener = r -> System.out.println(r.protocol() + " " + r.method() + " " + r.path() + " " + r.bodyText());
        receiver.start();
        Runtime.getRuntime().addShutdownHook(new Thread(receiver::stop));
        System.out.println("ESP receiver: HTTP/1.1 on 127.0.0.1:" + receiver.http1Port() + ", HTTP/2 (gRPC) on 127.0.0.1:"
            + receiver.http2Port() + ", answering " + receiver.statusCode);
        Thread.currentThread().join();
    }
}
