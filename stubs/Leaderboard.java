/*
 * Stand-in for the game's leaderboard server, for trying and testing the online screens on this
 * machine: java stubs/Leaderboard.java PORT. It keeps players and their best scores in memory.
 *
 * POST /login  name, password: a first login registers the name; a wrong password is refused.
 * POST /submit name, password, score, count: keeps the player's best score and answers with the
 *              rank and best score, then the top count {name, score}.
 * Replies are text, one field a line, two fields a row; row 0 is {"true" or "false", message}.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Leaderboard {

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Integer> best = new HashMap<>();

    public static void main(String[] args) throws IOException {
        Leaderboard board = new Leaderboard();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/login", exchange -> board.reply(exchange, board.login(form(exchange))));
        server.createContext("/submit", exchange -> board.reply(exchange, board.submit(form(exchange))));
        server.start();
        System.out.println("Leaderboard listening on port " + server.getAddress().getPort());
    }

    synchronized List<String> login(Map<String, String> form) {
        String name = form.getOrDefault("name", "").trim();
        String password = form.getOrDefault("password", "");
        List<String> reply = new ArrayList<>();
        if (name.isEmpty()) {
            return row(reply, "false", "Enter a name");
        }
        if (!passwords.containsKey(name)) {
            passwords.put(name, password);
            best.put(name, 0);
            return row(reply, "true", "Welcome " + name);
        }
        if (!passwords.get(name).equals(password)) {
            return row(reply, "false", "Wrong password for " + name);
        }
        return row(reply, "true", "Welcome back " + name);
    }

    synchronized List<String> submit(Map<String, String> form) {
        List<String> reply = login(form);
        if (reply.get(0).equals("false")) {
            return reply;
        }
        String name = form.get("name").trim();
        int score = Integer.parseInt(form.getOrDefault("score", "0"));
        int mine = Math.max(best.get(name), score);
        best.put(name, mine);
        int rank = 1;
        for (int other : best.values()) {
            if (other > mine) {
                rank++;
            }
        }
        List<Map.Entry<String, Integer>> top = new ArrayList<>(best.entrySet());
        top.sort((a, b) -> b.getValue() - a.getValue());
        reply.set(1, "Score received");
        row(reply, "" + rank, "" + mine);
        int count = Integer.parseInt(form.getOrDefault("count", "5"));
        for (Map.Entry<String, Integer> entry : top.subList(0, Math.min(count, top.size()))) {
            row(reply, entry.getKey(), "" + entry.getValue());
        }
        return reply;
    }

    private static List<String> row(List<String> reply, String first, String second) {
        reply.add(first);
        reply.add(second);
        return reply;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private void reply(HttpExchange exchange, List<String> lines) throws IOException {
        byte[] body = String.join("\n", lines).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
