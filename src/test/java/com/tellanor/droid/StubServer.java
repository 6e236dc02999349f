/*
 * Starts the stub HTTP server as a child JVM shared by every test in the run, or reuses one
 * already listening on PORT. The ports come from the tellanor.api.url and tellanor.chat.url system
 * properties. ensureStarted must run before a test talks to the server, and admin sends operator
 * GET calls to it.
 */
package com.tellanor.droid;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Starts the replacement server of stubs/server once per test run, on the ports the pom's settings name. */
public final class StubServer {
    /**
     * URI.getPort gives -1 when the URL names no port; the default URL yields 18080.
     */
    public static final int PORT = URI.create(System.getProperty("tellanor.api.url", "http://127.0.0.1:18080/api/")).getPort();
    public static final int CHAT_PORT = URI.create(System.getProperty("tellanor.chat.url", "http://127.0.0.1:18081")).getPort();
    private static Process process;

    private StubServer() {
    }

    public static synchronized void ensureStarted() throws Exception {
        // Returns early when this JVM already started the process or when something already
        // accepts connections on PORT.
        if (process != null || listening()) {
            return;
        }
        File dir = new File(System.getProperty("stub.server.dir", "stubs/server/target"));
        // The classpath is the compiled classes plus every jar in the dependency directory,
        // through the java wildcard entry.
        process = new ProcessBuilder("java", "-cp", new File(dir, "classes") + File.pathSeparator + new File(dir, "dependency") + File.separator + "*",
                "tellanor.stub.Server", String.valueOf(PORT), String.valueOf(CHAT_PORT)).inheritIO().start();
        // The child process is destroyed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls up to 200 times at 100 ms, waiting at most about 20 s, and returns silently if the
        // server never answers.
        for (int i = 0; i < 200 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        // A successful TCP connect counts as listening, and the socket is closed at once.
        try (Socket s = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** An operator call of the replacement server, e.g. admin("approve-vet", "email=a@b.c"). */
    public static JsonElement admin(String name, String query) throws Exception {
        // The query is appended as given, so callers pass it already URL-encoded; an HTTP error
        // status makes getInputStream throw.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/admin/" + name + "?" + query).openConnection();
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
