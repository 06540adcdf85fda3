/*
 * Answers only GET /w/index.php with action raw or render and a title, returning the file of
 * exactly that name from the pages folder and a 404 for everything else. For render it sends the
 * file unchanged as HTML, whereas MediaWiki parses the page's wikitext and returns the rendered
 * HTML.
 */
package org.caldeto.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the feed's wiki server (https://www.trialfeed.example), which can't be had here.
 * Serves GET /w/index.php?action=raw|render&title=T from the file named T in a pages folder.
 */
public class FeedServer {

    /**
     * Starts a server on 127.0.0.1; port 0 picks any free port.
     */
    public static HttpServer start(int port, File pagesDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, pagesDir);
            }
            finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File pagesDir) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())
                || !"/w/index.php".equals(exchange.getRequestURI().getPath())) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String action = query.get("action");
        String title = query.get("title");
        String type;
        if ("raw".equals(action)) {
            type = "text/plain";
        }
        else if ("render".equals(action)) {
            type = "text/html";
        }
        else {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        // Page T is the file named exactly T, so a title with '/' is never a page
        if (title == null || title.isEmpty() || title.contains("/")) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        File page = new File(pagesDir, title);
        if (!page.isFile()) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        send(exchange, 200, type, new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Args: port, pages folder.
     */
    public static void main(String[] args) {
        HttpServer server;
        try {
            server = start(Integer.parseInt(args[0]), new File(args[1]));
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.out.println("Serving http://127.0.0.1:" + server.getAddress().getPort() + "/w/index.php");
    }
}
