// Stand-in for the XDR shipping side of a source Aerospike cluster: sends records, encoded as Aerospike wire
// messages (WireMessage.encode), to an outbound connector and reads back its acks. Learnt from the project's own
// server code (046_outbound tcp/decoder/XdrFrameDecoder, tcp/pipeline/XdrAckWriter, undertow/UndertowConnectServer):
//   TCP frame: the proto message as is; its 8-byte proto header (u8 version, u8 type, u48 big-endian size of what
//              follows) is the frame header, with nothing added before it and nothing stripped.
//   TCP ack:   one 30-byte message per record, in record order: proto header (2, 3, size 22) then a 22-byte
//              message header whose result code byte (offset 5) is the ack: 0 success, 1 permanent error,
//              11 temporary error.
//   HTTP:      POST the proto message to "/"; the connector answers 200 (success, permanent error) or 500.
package com.aerospike.server.xdr;

import com.aerospike.client.Bin;
import com.aerospike.client.Key;
import com.aerospike.client.Value;
import com.aerospike.client.command.WireMessage;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class XdrSender implements AutoCloseable {
    private static final byte HTTP_WIRE_PROTOCOL_VERSION = 1;

    public static final int ACK_SIZE = 30;
    private static final String USAGE =
        "usage: XdrSender <host> <port> <namespace> <set> <key> [bin=value ...] [--delete] [--http] [--create-only] [--gen-gt]";

    private final String host;
    private final int port;
    private Socket socket;
    private OutputStream out;
    private DataInputStream in;
    private HttpClient http;

    public XdrSender(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** Writes one proto message as a TCP frame and returns the result code of the ack the connector writes back. */
    public synchronized int sendTcp(byte[] message) throws IOException {
        ByteBuffer header = ByteBuffer.wrap(message);
        if (message.length < WireMessage.PROTO_HEADER_SIZE || message.length - WireMessage.PROTO_HEADER_SIZE
            != (((long) (header.getShort(2) & 0xffff) << 32) | (header.getInt(4) & 0xffffffffL))) {
            throw new IllegalArgumentException("not one whole proto message (size field and length differ)");
        }
        try {
            if (socket == null) {
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), 10_000);
                socket.setTcpNoDelay(true);
                socket.setSoTimeout(60_000);
                out = socket.getOutputStream();
                in = new DataInputStream(socket.getInputStream());
            }
            out.write(message);
            out.flush();
            byte[] ack = new byte[ACK_SIZE];
            in.readFully(ack);
            if (ack[0] != WireMessage.PROTO_VERSION || ack[1] != WireMessage.PROTO_TYPE_MESSAGE
                || ack[7] != WireMessage.MSG_HEADER_SIZE || ack[8] != WireMessage.MSG_HEADER_SIZE) {
                throw new IOException("malformed ack from " + host + ":" + port);
            }
            return ack[WireMessage.PROTO_HEADER_SIZE + WireMessage.MSG_RESULT_CODE] & 0xff;
        } catch (IOException e) {
            close(); // the next send reconnects
            throw e;
        }
    }

    /** POSTs one proto message and returns the HTTP status code the connector answers with. */
    public int sendHttp(String url, byte[] message) throws IOException, InterruptedException {
        synchronized (this) {
            if (http == null) {
                http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                    .connectTimeout(Duration.ofSeconds(10)).build();
            }
        }
        // Over HTTP the message is preceded by the XDR HTTP wire protocol version, 1.
        byte[] body = new byte[message.length + 1];
        body[0] = HTTP_WIRE_PROTOCOL_VERSION;
        System.arraycopy(message, 0, body, 1, message.length);
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
            .header("Content-Type", "application/octet-stream")
            .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build();
        return http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    @Override
    public synchronized void close() {
        try (Socket closing = socket) {
            socket = null;
        } catch (IOException ignored) {
            // closed anyway
        }
    }

    public static void main(String[] args) throws Exception {
        List<String> positional = new ArrayList<>();
        boolean delete = false;
        boolean useHttp = false;
        int info2 = 0;
        for (String arg : args) {
            switch (arg) {
                case "--delete" -> delete = true;
                case "--http" -> useHttp = true;
                case "--create-only" -> info2 |= WireMessage.INFO2_CREATE_ONLY;
                case "--gen-gt" -> info2 |= WireMessage.INFO2_GENERATION_GT;
                default -> positional.add(arg);
            }
        }
        int port = positional.size() >= 5 && positional.get(1).matches("\\d{1,5}")
            ? Integer.parseInt(positional.get(1)) : 0;
        if (port < 1 || port > 65535) {
            usage();
        }
        String host = positional.get(0);
        List<Bin> bins = new ArrayList<>();
        for (String arg : positional.subList(5, positional.size())) {
            int eq = arg.indexOf('=');
            if (eq <= 0) {
                usage();
            }
            bins.add(new Bin(arg.substring(0, eq), Value.get(parse(arg.substring(eq + 1)))));
        }
        Key key = new Key(positional.get(2), positional.get(3), Value.get(positional.get(4)));
        byte[] message = WireMessage.encode(key, bins, delete, 1, 0, System.currentTimeMillis());
        // The write's policy flags: record-exists action create-only, generation policy expect-gen-gt.
        message[WireMessage.PROTO_HEADER_SIZE + WireMessage.MSG_INFO2] |= (byte) info2;
        System.out.println("sent " + (delete ? "delete" : "write") + " namespace=" + key.namespace
            + " set=" + key.setName + " key=" + key.userKey + (delete ? "" : " bins=" + bins));
        try (XdrSender sender = new XdrSender(host, port)) {
            int reply = useHttp ? sender.sendHttp("http://" + host + ":" + port + "/", message)
                : sender.sendTcp(message);
            System.out.println((useHttp ? "http status " : "ack ") + reply);
            System.exit(reply == (useHttp ? 200 : 0) ? 0 : 1);
        } catch (IOException e) {
            System.err.println("send failed: " + e);
            System.exit(1);
        }
    }

    private static void usage() {
        System.err.println(USAGE);
        System.exit(2);
    }

    /** A command line value: integer, double, [a,b] list, {k:v,...} map, else string. */
    static Object parse(String text) {
        boolean list = text.startsWith("[") && text.endsWith("]");
        if (text.length() < 2 || !list && !(text.startsWith("{") && text.endsWith("}"))) {
            return scalar(text);
        }
        String inner = text.substring(1, text.length() - 1).trim();
        String[] items = inner.isEmpty() ? new String[0] : inner.split("\\s*,\\s*", -1);
        if (list) {
            List<Object> values = new ArrayList<>();
            for (String item : items) {
                values.add(scalar(item));
            }
            return values;
        }
        Map<Object, Object> map = new LinkedHashMap<>();
        for (String entry : items) {
            int colon = entry.indexOf(':');
            if (colon < 0) {
                return text; // not a map after all
            }
            map.put(scalar(entry.substring(0, colon).trim()), scalar(entry.substring(colon + 1).trim()));
        }
        return map;
    }

    private static Object scalar(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException notLong) {
            try {
                return Double.parseDouble(text);
            } catch (NumberFormatException notDouble) {
                return text;
            }
        }
    }
}
