// Stand-in for an Elasticsearch server (not runnable here): a small HTTP server for the calls the project's
// Elasticsearch outbound connector (020_outbound connection/ElasticsearchClient, formatter/*) makes through the
// elasticsearch-java client, over in-memory indices:
//   POST /_bulk, /{index}/_bulk   the NDJSON bulk API: index (create or replace), create (409 if the id exists),
//                                 update (merges "doc"; 404 if missing unless "doc_as_upsert"), delete (404
//                                 "not_found" if missing, no error); answers {took, errors, items} as the
//                                 client reads it. A body with content-encoding: gzip is decompressed.
//   GET /{index}/_doc/{id}        reads a document back ({found, _source}).
// With credentials ("user:password") every request without the matching basic Authorization header is answered
// 401 with a Basic challenge, as a secured cluster does. Every request is kept (method, path, headers).
package elasticsearch.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Keeps every index in one map behind the server's lock, so bulk batches and reads run one at a
 * time, and answers with the fixed bookkeeping of a single shard.
 */
public final class ElasticsearchServer {

    /** One received request; header names lower-cased. */
    public record Request(String method, String path, Map<String, List<String>> headers, String body) {
        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    private record Document(ObjectNode source, long version) { }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final int port;
    private final String authorization;
    private final Map<String, Map<String, Document>> indices = new LinkedHashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private long seqNo;
    private ExecutorService executor;
    private HttpServer server;

    /** @param credentials "user:password" to require basic authentication, or null */
    public ElasticsearchServer(int port, String credentials) {
        this.port = port;
        this.authorization = credentials == null ? null
            : "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized void start() throws IOException {
        executor = Executors.newCachedThreadPool();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, List<String>> headers = new LinkedHashMap<>();
        exchange.getRequestHeaders().forEach((name, values) ->
            headers.computeIfAbsent(name.toLowerCase(), k -> new ArrayList<>()).addAll(values));
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("content-encoding"))) {
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = in.readAllBytes();
            }
        }
        String path = exchange.getRequestURI().getPath();
        Request request = new Request(exchange.getRequestMethod(), path, headers, new String(body, StandardCharsets.UTF_8));
        synchronized (requests) {
            requests.add(request);
        }
        exchange.getResponseHeaders().add("X-Elastic-Product", "Elasticsearch");
        if (authorization != null && !authorization.equals(request.header("authorization"))) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"security\", charset=\"UTF-8\"");
            respond(exchange, 401, error("security_exception", "missing authentication credentials"));
            return;
        }
        String[] parts = path.replaceAll("^/+", "").split("/");
        if (parts[parts.length - 1].equals("_bulk")) {
            respond(exchange, 200, bulk(parts.length > 1 ? parts[0] : null, request.body()));
        } else if (exchange.getRequestMethod().equals("GET") && parts.length == 3 && parts[1].equals("_doc")) {
            ObjectNode answer = MAPPER.createObjectNode().put("_index", parts[0]).put("_id", parts[2]);
            Document document = document(parts[0], parts[2]);
            answer.put("found", document != null);
            // The get answer here carries no _seq_no or _primary_term, which an Elasticsearch get
            // response includes.
            if (document != null) answer.put("_version", document.version()).set("_source", document.source());
            respond(exchange, document == null ? 404 : 200, answer);
        } else {
            respond(exchange, 404, error("not_found", "no handler for " + exchange.getRequestMethod() + " " + path));
        }
    }

    private synchronized ObjectNode bulk(String defaultIndex, String body) throws IOException {
        long start = System.nanoTime();
        ArrayNode items = MAPPER.createArrayNode();
        boolean errors = false;
        Iterator<String> lines = body.lines().filter(l -> !l.isBlank()).iterator();
        while (lines.hasNext()) {
            JsonNode action = MAPPER.readTree(lines.next());
            String op = action.fieldNames().next();
            JsonNode meta = action.get(op);
            String index = meta.hasNonNull("_index") ? meta.get("_index").asText() : defaultIndex;
            String id = meta.hasNonNull("_id") ? meta.get("_id").asText() : null;
            JsonNode source = op.equals("delete") ? null : MAPPER.readTree(lines.next());
            ObjectNode item = apply(op, index, id, source);
            errors |= item.has("error");
            items.addObject().set(op, item);
        }
        ObjectNode answer = MAPPER.createObjectNode();
        answer.put("took", (System.nanoTime() - start) / 1_000_000).put("errors", errors).set("items", items);
        return answer;
    }

    private ObjectNode apply(String op, String index, String id, JsonNode source) {
        Map<String, Document> docs = indices.computeIfAbsent(index, k -> new LinkedHashMap<>());
        // A missing id gets a random UUID here, not an id in the format Elasticsearch generates
        // itself.
        if (id == null) id = UUID.randomUUID().toString();
        Document current = docs.get(id);
        ObjectNode item = MAPPER.createObjectNode().put("_index", index).put("_id", id);
        String result;
        int status;
        switch (op) {
            case "index" -> {
                docs.put(id, new Document((ObjectNode) source, current == null ? 1 : current.version() + 1));
                result = current == null ? "created" : "updated";
                status = current == null ? 201 : 200;
            }
            case "create" -> {
                if (current != null) {
                    return item.put("status", 409).set("error", error("version_conflict_engine_exception",
                        "[" + id + "]: version conflict, document already exists (current version [" + current.version() + "])"));
                }
                docs.put(id, new Document((ObjectNode) source, 1));
                result = "created";
                status = 201;
            }
            // Only the partial "doc" is applied here: a script or a separate "upsert" body, which
            // Elasticsearch accepts, is ignored, and an update that changes nothing still counts
            // as "updated" with a new version, where Elasticsearch reports "noop".
            case "update" -> {
                JsonNode doc = source.get("doc");
                if (current == null && !source.path("doc_as_upsert").asBoolean(false)) {
                    return item.put("status", 404).set("error",
                        error("document_missing_exception", "[" + id + "]: document missing"));
                }
                ObjectNode merged = current == null ? MAPPER.createObjectNode() : current.source().deepCopy();
                merge(merged, doc);
                docs.put(id, new Document(merged, current == null ? 1 : current.version() + 1));
                result = current == null ? "created" : "updated";
                status = current == null ? 201 : 200;
            }
            case "delete" -> {
                if (current == null) {
                    return item.put("result", "not_found").put("status", 404);
                }
                docs.remove(id);
                result = "deleted";
                status = 200;
            }
            default -> {
                return item.put("status", 400).set("error", error("illegal_argument_exception", "unknown action " + op));
            }
        }
        Document now = docs.get(id);
        // The primary term is always 1 and _shards always reports one successful shard, and
        // _seq_no comes from one counter shared by all indices, whereas Elasticsearch numbers each
        // shard on its own.
        item.put("_version", now == null ? current.version() + 1 : now.version()).put("result", result)
            .put("_seq_no", seqNo++).put("_primary_term", 1).put("status", status);
        item.putObject("_shards").put("total", 1).put("successful", 1).put("failed", 0);
        return item;
    }

    /** Merges the fields of an update's partial document, objects field by field, as Elasticsearch does. */
    private static void merge(ObjectNode target, JsonNode doc) {
        doc.fields().forEachRemaining(field -> {
            JsonNode old = target.get(field.getKey());
            if (old instanceof ObjectNode o && field.getValue().isObject()) merge(o, field.getValue());
            else target.set(field.getKey(), field.getValue());
        });
    }

    private static ObjectNode error(String type, String reason) {
        return MAPPER.createObjectNode().put("type", type).put("reason", reason);
    }

    private static void respond(HttpExchange exchange, int status, ObjectNode body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body.has("type")
            ? MAPPER.createObjectNode().put("status", status).set("error", body) : body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private synchronized Document document(String index, String id) {
        return indices.getOrDefault(index, Map.of()).get(id);
    }

    /** The sources of an index's documents by id, as JSON text. */
    public synchronized Map<String, String> documents(String index) {
        Map<String, String> sources = new LinkedHashMap<>();
        indices.getOrDefault(index, Map.of()).forEach((id, doc) -> sources.put(id, doc.source().toString()));
        return sources;
    }

    public List<Request> requests() {
        synchronized (requests) {
            return List.copyOf(requests);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public synchronized void stop() {
        if (server != null) { server.stop(0); executor.shutdownNow(); server = null; }
    }

    public static void main(String[] args) throws Exception {
        ElasticsearchServer server = new ElasticsearchServer(args.length > 0 ? Integer.parseInt(args[0]) : 9200,
            args.length > 1 ? args[1] : null);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Elasticsearch stand-in on 127.0.0.1:" + server.port()
            + (server.authorization == null ? "" : ", basic authentication required"));
        int seen = 0;
        while (true) {
            Thread.sleep(200);
            List<Request> all = server.requests();
            for (Request r : all.subList(seen, all.size())) {
                System.out.println(r.method() + " " + r.path() + " authorization=" + r.header("authorization") + "\n" + r.body().strip());
                synchronized (server) {
                    server.indices.forEach((index, docs) -> System.out.println("  index " + index + ": " + server.documents(index)));
                }
            }
            seen = all.size();
        }
    }
}
