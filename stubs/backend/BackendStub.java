/*
 * Stand-in for the library's backend, which cannot be had here. It is not the real service: it keeps in memory what
 * it is fed and answers the two endpoints the library calls, as the backend would.
 *
 *   POST /app/v1/inbox?...          body [{"appid","os","identity"}]  ->  {"inbox":[payload,...]}, the identity's messages
 *   GET  /app/v1/pushamp?...&guid=G  ->  {"pa_enable":0|1,"pa_freq":minutes,"notifications":[...],"schPn":[...],"rmSchPn":[]}
 *                                    each push queued for G is handed out once; one whose smtPayload has a schDt goes under schPn
 *   GET  /media/<name>               ->  the file <name> of the media folder
 *
 * Fed in-process (addInboxMessage, queuePush, setPushAmp) or, started alone, over HTTP:
 *   POST /stub/inbox?identity=I  and  POST /stub/push?guid=G  with a push payload as body;  POST /stub/pushamp?enable=1&freq=30
 *
 * It listens on 127.0.0.1 only. Start alone:  java stubs/backend/BackendStub.java [port, 0 = any free port] [media folder]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStub {

    private static final Pattern IDENTITY = Pattern.compile("\"identity\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern SCHEDULED = Pattern.compile("\"schDt\"\\s*:\\s*\"[^\"]+\"");

    private final HttpServer server;
    private final File media;
    private final Map<String, List<String>> inbox = new HashMap<>();
    private final Map<String, List<String>> pushes = new HashMap<>();
    private boolean paEnabled = true;
    private int paFreq = 15;
    private final Map<String, Integer> requests = new HashMap<>();

    public BackendStub(int port, File media) throws IOException {
        this.media = media;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL the SDK's SMT_BASE_URL and SMT_BASE_URL_PUSHAMP preferences point at. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized void addInboxMessage(String identity, String payload) {
        inbox.computeIfAbsent(identity, k -> new ArrayList<>()).add(payload);
    }

    public synchronized void queuePush(String guid, String payload) {
        pushes.computeIfAbsent(guid, k -> new ArrayList<>()).add(payload);
    }

    public synchronized void setPushAmp(boolean enabled, int freqMinutes) {
        paEnabled = enabled;
        paFreq = freqMinutes;
    }

    /** How many requests reached the given path, e.g. "/app/v1/inbox". */
    public synchronized int requests(String path) {
        return requests.getOrDefault(path, 0);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body = read(exchange.getRequestBody());
        byte[] answer;
        synchronized (this) {
            requests.merge(path, 1, Integer::sum);
            if (path.equals("/app/v1/inbox")) {
                Matcher identity = IDENTITY.matcher(body);
                answer = ("{\"inbox\":" + array(inbox.get(identity.find() ? identity.group(1) : "")) + "}").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/app/v1/pushamp")) {
                answer = pushAmp(query.get("guid")).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/stub/inbox")) {
                addInboxMessage(query.get("identity"), body);
                answer = new byte[0];
            } else if (path.equals("/stub/push")) {
                queuePush(query.get("guid"), body);
                answer = new byte[0];
            } else if (path.equals("/stub/pushamp")) {
                setPushAmp("1".equals(query.get("enable")), Integer.parseInt(query.getOrDefault("freq", "15")));
                answer = new byte[0];
            } else if (path.startsWith("/media/") && new File(media, path.substring(7)).isFile()) {
                answer = Files.readAllBytes(new File(media, path.substring(7)).toPath());
            } else {
                answer = null;
            }
        }
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null || answer.length == 0 ? -1 : answer.length);
        if (answer != null && answer.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
        exchange.close();
    }

    /** Hands out the device's queued pushes once: scheduled ones (with a schDt) under schPn, the others under notifications. */
    private String pushAmp(String guid) {
        List<String> now = new ArrayList<>();
        List<String> scheduled = new ArrayList<>();
        List<String> queued = pushes.remove(guid == null ? "" : guid);
        if (queued != null) {
            for (String payload : queued) {
                (SCHEDULED.matcher(payload).find() ? scheduled : now).add(payload);
            }
        }
        return "{\"pa_enable\":" + (paEnabled ? 1 : 0) + ",\"pa_freq\":" + paFreq + ",\"notifications\":" + array(now)
                + ",\"schPn\":" + array(scheduled) + ",\"rmSchPn\":[]}";
    }

    private static String array(List<String> payloads) {
        return "[" + (payloads == null ? "" : String.join(",", payloads)) + "]";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        BackendStub stub = new BackendStub(port, new File(args.length > 1 ? args[1] : "."));
        System.out.println("Backend stand-in listening at " + stub.baseUrl());
    }
}
