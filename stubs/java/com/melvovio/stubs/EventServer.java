package com.melvovio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the event server, which can't be had here: one small HTTP server on this machine
 * (the address of the app's setting server_url) that serves the app's calls for real on data it
 * holds in memory, seeded from the sample in stubs/resources/sample and changed by the calls.
 * Each area of the app has its handler; this class holds what they share.
 */
public class EventServer {

    private static HttpServer server;

    /**
     * Starts the server at the port of baseUrl. Robolectric loads this class anew for each of its
     * sandboxes: a server that another copy started is stopped, so that the calls reach the data
     * that this copy holds.
     */
    public static synchronized void start(String baseUrl) throws IOException {
        if (server != null)
            return;
        Object other = System.getProperties().get(EventServer.class.getName());
        if (other instanceof HttpServer)
            ((HttpServer) other).stop(0);
        server = HttpServer.create(new InetSocketAddress("localhost", URI.create(baseUrl).getPort()), 0);
        server.createContext("/leaderboard", handler(LeaderboardHandler::ranking));
        server.createContext("/question/", handler(QuestionsHandler::handle));
        server.createContext("/feed/", handler(FeedHandler::handle));
        server.createContext("/images/", handler(EventServer::image));
        server.createContext("/maps/", handler(FloorPlanHandler::map));
        server.start();
        System.getProperties().put(EventServer.class.getName(), server);
    }

    /** The sample file's "server" part, such as the points of the registrants. */
    public static JSONObject sample(String name) {
        return SampleEvent.read(name).optJSONObject("server");
    }

    /** The query's and the form body's fields. */
    public static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        decode(exchange.getRequestURI().getRawQuery(), params);
        try (InputStream in = exchange.getRequestBody()) {
            decode(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void decode(String form, Map<String, String> params) {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void sendJson(HttpExchange exchange, Object json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * /images/WxH/NAME.png: a picture of that size, in a colour of its own for each name, with a
     * lighter frame, so that pictures tell apart and their edges show.
     */
    private static void image(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String[] size = parts.length == 4 ? parts[2].split("x") : new String[0];
        if (size.length != 2 || !parts[3].endsWith(".png")) {
            send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int width = Integer.parseInt(size[0]), height = Integer.parseInt(size[1]);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color color = Color.getHSBColor((parts[3].hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        g.setColor(color.brighter());
        g.fillRect(0, 0, width, height);
        g.setColor(color);
        int frame = Math.max(1, Math.min(width, height) / 20);
        g.fillRect(frame, frame, width - 2 * frame, height - 2 * frame);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    /** Runs a handler's work, answering 500 with the error's text when it fails. */
    public interface Work {
        void run(HttpExchange exchange) throws Exception;
    }

    public static HttpHandler handler(Work work) {
        return exchange -> {
            try {
                work.run(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        };
    }
}
