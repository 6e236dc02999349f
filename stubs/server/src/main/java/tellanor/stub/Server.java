/*
 * Replacement for the app's backend, written from the app's calls alone (see README, "Replacement server").
 * One JDK HTTP server answers the REST API under /api/, serves uploaded files under /files/, stands in for the
 * map web services under /maps/api/ and for the IFSC lookup at /{code}, and takes operator calls under /admin/.
 * The chat (socket.io and its REST API under /apis/) runs on a second port (ChatServer).
 */
package tellanor.stub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class Server {

    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    /** REST endpoints of the app, by the last segment of their path. Answers are Resp envelopes. */
    static final Map<String, Handler> API = new HashMap<>();
    /** Operator calls that happen outside the app (approve a vet, read kept mails ...). Answers are plain JSON. */
    static final Map<String, Handler> ADMIN = new HashMap<>();
    static final Map<String, Upload> FILES = new HashMap<>();
    static String baseUrl;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int chatPort = args.length > 1 ? Integer.parseInt(args[1]) : 3000;
        start(port, chatPort);
        System.out.println("Tellanor replacement server: api http://127.0.0.1:" + port + "/api/ chat http://127.0.0.1:" + chatPort);
    }

    static void start(int port, int chatPort) throws Exception {
        baseUrl = "http://127.0.0.1:" + port;
        Catalogue.load();
        Accounts.register();
        Records.register();
        Billing.register();
        Owners.register();
        MateMaking.register();
        Admin.register();
        ChatServer.start(chatPort);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", Server::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    /** Keeps an uploaded file and answers the URL it is served back at. */
    static String saveFile(Upload upload) {
        if (upload == null) {
            return "";
        }
        String key = Db.id() + "/" + upload.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        synchronized (FILES) {
            FILES.put(key, upload);
        }
        return baseUrl + "/files/" + key;
    }

    private static void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Req req = Req.parse(ex);
            if (path.startsWith("/files/")) {
                Upload u;
                synchronized (FILES) {
                    u = FILES.get(path.substring("/files/".length()));
                }
                if (u == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, u.contentType, u.bytes);
                }
                return;
            }
            String name = path.substring(path.lastIndexOf('/') + 1).trim();
            if (path.startsWith("/maps/api/")) {
                sendJson(ex, 200, Maps.answer(name, req));
            } else if (path.startsWith("/admin/")) {
                Handler h = ADMIN.get(name);
                sendJson(ex, h == null ? 404 : 200, h == null ? "{}" : Db.GSON.toJson(h.handle(req)));
            } else if (path.startsWith("/api/") || API.containsKey(name)) {
                Handler h = API.get(name);
                String answer;
                synchronized (Db.class) {
                    answer = Db.GSON.toJson(h == null ? Resp.fail("Not found", "Unknown endpoint " + name) : h.handle(req));
                }
                sendJson(ex, 200, answer);
            } else {
                // IFSC lookup stand-in: a code of the right form is known, any other is not.
                boolean valid = name.matches("[A-Z]{4}0[A-Z0-9]{6}");
                JsonObject o = new JsonObject();
                o.addProperty("IFSC", name);
                sendJson(ex, valid ? 200 : 404, valid ? o.toString() : "\"Not Found\"");
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, Db.GSON.toJson(Resp.fail("Server error", String.valueOf(e))));
        }
    }

    private static void sendJson(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
