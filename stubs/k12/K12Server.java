/*
 * Stand-in for the school's K12 cloud server (a server that commands the devices; not rebuilt).
 * Run: java stubs/k12/K12Server.java <port> <dataDir>   (listens on 127.0.0.1 only)
 *
 * Every answer comes from a JSON file in dataDir, chosen by the call's path and parameters:
 * the path "/a/b?x=1&y=2" reads "a_b_1_2.json" (parameter values in parameter-name order) and,
 * when that file is missing, "a_b.json"; no file gives 404.
 * Every POSTed body is stored as dataDir/posted/<a_b>-<n>.json. A POST with an answer file is
 * answered from it, with its "id" set to the request's id parameter when there is one (extract
 * calls carry their id back). A POST without one stores a record: the body, given the next id when
 * it has none, is saved as <a_b>.json and answered; a later POST with that record's id updates it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class K12Server {
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"?([^,}\"]*)\"?");
    private static final AtomicInteger seq = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File data = new File(args[1]);
        new File(data, "posted").mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex, data);
            } catch (Exception e) {
                send(ex, 500, String.valueOf(e));
            }
        });
        server.start();
        System.out.println("K12 stand-in on http://127.0.0.1:" + port + "/ from " + data.getAbsolutePath());
    }

    private static synchronized void handle(HttpExchange ex, File data) throws IOException {
        String name = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").replace('/', '_');
        TreeMap<String, String> params = new TreeMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        File answer = new File(data, name + (params.isEmpty() ? "" : "_" + String.join("_", params.values())) + ".json");
        if (!answer.exists()) {
            answer = new File(data, name + ".json");
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            if (answer.exists()) {
                send(ex, 200, Files.readString(answer.toPath()));
            } else {
                send(ex, 404, "no data file for " + ex.getRequestURI());
            }
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Files.writeString(new File(data, "posted/" + name + "-" + seq.incrementAndGet() + ".json").toPath(), body);
        String bodyId = idOf(body);
        boolean record = !answer.exists() || (!bodyId.isEmpty() && !bodyId.equals("0") && bodyId.equals(idOf(Files.readString(answer.toPath()))));
        if (record) {
            String json = body.trim();
            if (bodyId.isEmpty() || bodyId.equals("0")) {
                json = withId(json, String.valueOf(nextId(data, name)));
            }
            Files.writeString(new File(data, name + ".json").toPath(), json);
            send(ex, 200, json);
        } else {
            String json = Files.readString(answer.toPath());
            send(ex, 200, params.containsKey("id") ? withId(json, "\"" + params.get("id") + "\"") : json);
        }
    }

    private static String idOf(String json) {
        Matcher m = ID.matcher(json);
        return m.find() ? m.group(1).trim() : "";
    }

    private static String withId(String json, String id) {
        Matcher m = ID.matcher(json);
        if (m.find()) {
            return json.substring(0, m.start()) + "\"id\":" + id + json.substring(m.end());
        }
        return json.replaceFirst("\\{", "{\"id\":" + id + (json.matches("(?s)\\{\\s*}") ? "" : ","));
    }

    private static int nextId(File data, String name) {
        File[] posted = new File(data, "posted").listFiles((d, n) -> n.startsWith(name + "-"));
        return posted == null ? 1 : posted.length;
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
