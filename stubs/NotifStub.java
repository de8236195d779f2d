/*
 * Stand-in for the shop's backend (store.example can't be reached here): serves /api/mobile/notifications
 * over HTTPS on port 443 with the key javax.net.ssl.keyStore (the build's target/stub.p12) and prints each
 * query. It reads the campaigns file (id, title, body, click_url per line, tab-separated) on each request
 * and answers those with id > since_id, or 500 when the file or since_id, app_ver or dev_id is missing.
 * By hand: java stubs/NotifStub.java FILE
 */
package stubs;

import com.sun.net.httpserver.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import javax.net.ssl.SSLContext;

public class NotifStub {
    private static volatile Path campaigns;
    private static HttpsServer server;

    public static void main(String[] args) throws Exception {
        System.setProperty("javax.net.ssl.keyStore", "target/stub.p12");
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        start(Path.of(args[0]));
    }

    /** Serves the given campaigns file, starting the server on the first call. */
    public static synchronized void start(Path file) throws Exception {
        campaigns = file;
        if (server != null) return;
        try {
            server = HttpsServer.create(new InetSocketAddress(443), 0);
        } catch (BindException e) {
            System.out.println("stub: port 443 is taken: the stub started by hand answers");
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/api/mobile/notifications", NotifStub::answer);
        server.start();
    }

    private static void answer(HttpExchange exchange) throws java.io.IOException {
        String query = exchange.getRequestURI().getRawQuery(), body;
        System.out.println("stub: GET ?" + query);
        int status = 200;
        try {
            Map<String, String> q = new HashMap<>();
            for (String pair : query.split("&")) q.put(pair.split("=")[0], pair.substring(pair.indexOf('=') + 1));
            if (!q.keySet().containsAll(List.of("since_id", "app_ver", "dev_id"))) throw new IllegalArgumentException(query);
            long sinceId = Long.parseLong(q.get("since_id")), latestId = 0;
            StringJoiner items = new StringJoiner(",");
            for (String line : Files.readAllLines(campaigns)) {
                String[] f = line.split("\t", -1);
                if (f.length < 4) continue;
                long id = Long.parseLong(f[0]);
                latestId = Math.max(latestId, id);
                if (id > sinceId) items.add(String.format("{\"id\":%d,\"title\":%s,\"body\":%s,\"click_url\":%s}",
                        id, json(f[1]), json(f[2]), json(f[3])));
            }
            body = "{\"success\":true,\"latest_id\":" + latestId + ",\"notifications\":[" + items + "]}";
        } catch (Exception e) {
            status = 500;
            body = "{\"success\":false}";
        }
        byte[] out = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
