package com.cyvizo.xcs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the servers outside this project that the xfile and custom_things jobs talk to:
 * the cloud project store (its credentials call, its file storage and its add-file call), the
 * store-package server and the machine that receives G-code over HTTP. One local HTTP server on
 * 127.0.0.1 that really stores and returns what it is sent, in memory:
 * <ul>
 * <li>GET /sts with a "utoken" header answers the storage configuration, whose ossHost is this
 * server's /files (401 without the header);</li>
 * <li>PUT any path stores the body under that path;</li>
 * <li>POST any path stores the body under that path (of a multipart form, its "file" part) and
 * answers {"code":0,"path":…};</li>
 * <li>GET any other path answers what is stored there (the query is ignored), else 404.</li>
 * </ul>
 * Run: {@code java stubs/com/cyvizo/xcs/cloud/CloudStandIn.java [port]} (8090 by default).
 */
public class CloudStandIn {
    private final HttpServer server;
    private final Map<String, byte[]> stored = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private CloudStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static CloudStandIn start(int port) throws IOException {
        return new CloudStandIn(port);
    }

    public static void main(String[] args) throws IOException {
        CloudStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("stand-in server on " + standIn.url(""));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public byte[] stored(String path) {
        return stored.get(path);
    }

    public void put(String path, byte[] body) {
        stored.put(path, body);
    }

    /** Each request as "METHOD path?query utoken=…", in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String token = exchange.getRequestHeaders().getFirst("utoken");
            String line = method + " " + exchange.getRequestURI() + " utoken=" + token;
            requests.add(line);
            System.out.println(line);
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (method.equals("GET") && path.equals("/sts")) {
                if (token == null || token.isEmpty()) {
                    send(exchange, 401, new byte[0]);
                    return;
                }
                String sts = "{\"code\":0,\"data\":{\"ossConfig\":{\"region\":\"local\",\"bucket\":\"cloud\","
                    + "\"ossHost\":\"" + url("/files") + "\",\"prefixDir\":\"\",\"ossType\":0},"
                    + "\"accessKeyId\":\"local\",\"accessKeySecret\":\"local\",\"stsToken\":\"local\"}}";
                send(exchange, 200, sts.getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("PUT")) {
                stored.put(path, body);
                send(exchange, 200, new byte[0]);
            } else if (method.equals("POST")) {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                stored.put(path, type != null && type.startsWith("multipart/form-data") ? filePart(type, body) : body);
                send(exchange, 200, ("{\"code\":0,\"path\":\"" + path + "\"}").getBytes(StandardCharsets.UTF_8));
            } else if (stored.containsKey(path)) {
                send(exchange, 200, stored.get(path));
            } else {
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The content of the form's "file" part (else of its first part). */
    private static byte[] filePart(String contentType, byte[] body) {
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = new String(boundary, StandardCharsets.ISO_8859_1);
        byte[] first = null;
        for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            // the part's content ends with the CRLF before the next delimiter
            byte[] content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, headerEnd).contains("name=\"file\"")) return content;
            if (first == null) first = content;
        }
        return first == null ? body : first;
    }
}
