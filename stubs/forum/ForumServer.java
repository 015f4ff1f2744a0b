// Stand-in for the forum site that WebViewer shows (stubs/, see README), JDK only:
//   java stubs/forum/ForumServer.java PORT
// On 127.0.0.1 it serves the index page (title, theme-color, shortcut icon, the posts so far),
// /favicon.ico, and /submitcreate.php, which keeps each posted reply and answers its number.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class ForumServer {
    private static final List<Map<String, String>> posts = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ForumServer::index);
        server.createContext("/favicon.ico", ForumServer::favicon);
        server.createContext("/submitcreate.php", ForumServer::submit);
        server.start();
        System.out.println("Forum stand-in on http://127.0.0.1:" + args[0]);
    }

    private static void index(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/")) {
            answer(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><title>Fiend Forum</title>"
                + "<meta name=\"theme-color\" content=\"#2e7d32\"><link rel=\"shortcut icon\" href=\"/favicon.ico\">"
                + "</head><body><h1>Fiend Forum</h1>");
        synchronized (posts) {
            for (int i = 0; i < posts.size(); i++) {
                Map<String, String> post = posts.get(i);
                page.append("<div class=\"post\"><h2>#").append(i + 1).append(' ').append(escape(post.get("subject")))
                        .append("</h2><p>").append(escape(post.get("content"))).append("</p></div>");
            }
        }
        answer(exchange, 200, "text/html; charset=utf-8", page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void favicon(HttpExchange exchange) throws IOException {
        BufferedImage icon = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = icon.createGraphics();
        g.setColor(new Color(0x2e7d32));
        g.fillRect(0, 0, 16, 16);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(icon, "png", png);
        answer(exchange, 200, "image/png", png.toByteArray());
    }

    private static void submit(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            answer(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> post = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                post.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        if (post.get("content") == null || post.get("parent") == null) {
            answer(exchange, 400, "text/plain", "missing fields".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int number;
        synchronized (posts) {
            posts.add(post);
            number = posts.size();
        }
        System.out.println("reply #" + number + " to " + post.get("parent") + ": " + post.get("content"));
        answer(exchange, 200, "text/plain", String.valueOf(number).getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
