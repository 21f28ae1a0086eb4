/*
 * Stand-in for the game's server, which cannot be had here. A small HTTP server on 127.0.0.1 that
 * answers every Services.Api endpoint in the form its caller in the app reads. Players, scores and
 * social ties live in memory only; messages, prizes, the instant-win rule, the special league and
 * the terms page come from game-server.json beside this file, the league's avatar from avatar.png.
 */
package com.talvevia.kia.ao2014.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talvevia.kia.ao2014.object.Token;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Start after {@code mvn -B -q -o compile}: {@code java -cp target/classes:$HOME/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar
 * com.talvevia.kia.ao2014.stub.GameServer [PORT]} (default 9800, the app's default address); stop with Ctrl-C. Tests use
 * {@link #start()}/{@link #stop()} and point {@code Services.SERVER_PROPERTY} at {@link #getBaseUrl()}.
 */
public class GameServer {

    public static final int DEFAULT_PORT = 9800;
    public static final String CONTEXT = "/game-service";
    public static final Path DATA_FILE = Paths.get("stubs/com/talvevia/kia/ao2014/stub/game-server.json");

    /** What RestApi sends in the Authorization header. */
    private static final String AUTHORIZATION = "Basic "
            + Base64.getEncoder().encodeToString("API_USER:API_PASSWORD".getBytes(StandardCharsets.UTF_8));

    private final HttpServer server;
    private final JsonObject data;
    /** The league's avatar, a placeholder picture beside the data file. */
    private final byte[] avatar;
    /** Registered players by username, in order of registration. */
    private final Map<String, Player> players = new LinkedHashMap<String, Player>();

    private static class Player {
        String username, firstName, lastName, socialId;
        Set<String> friends = new HashSet<String>();
        int score;

        String name() {
            return (firstName + " " + lastName).trim();
        }
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, String body) {
            this(status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    public GameServer(int port, Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        avatar = Files.readAllBytes(dataFile.resolveSibling("avatar.png"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(CONTEXT, this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The value for Services.SERVER_PROPERTY, e.g. http://127.0.0.1:9800/game-service */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + CONTEXT;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final GameServer gameServer = new GameServer(port, DATA_FILE);
        gameServer.start();
        Runtime.getRuntime().addShutdownHook(new Thread(gameServer::stop));
        System.out.println("Stand-in game server at " + gameServer.getBaseUrl() + " (Ctrl-C stops it)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = answer(exchange);
        } catch (RuntimeException e) {
            reply = error(500, "Server error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(reply.body);
        }
    }

    private Reply answer(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring(CONTEXT.length());
        String method = exchange.getRequestMethod();

        // The WebView loading the terms and the image loader fetching the league's avatar send no credentials.
        if (endpoint.equals("/competition/terms")) {
            return "GET".equals(method) ? new Reply(200, "text/html", data.get("terms").getAsString())
                    : error(405, "Use GET");
        }
        if (endpoint.equals(data.getAsJsonObject("league").get("avatar").getAsString())) {
            return "GET".equals(method) ? new Reply(200, "image/png", avatar) : error(405, "Use GET");
        }
        if (!AUTHORIZATION.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return error(401, "Unauthorized");
        }

        if ("GET".equals(method)) {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            switch (endpoint) {
                case "/message":
                    return ok(data.get("messages"));
                case "/prize/remain":
                    return ok(data.get("prizesRemaining"));
                case "/prize/mine":
                    return myPrizes(query.get("username"));
                case "/league":
                    return league();
            }
        } else if ("POST".equals(method)) {
            Map<String, String> form = parse(readBody(exchange.getRequestBody()));
            String token = form.get("token");
            if (token == null || token.length() < 2 || !token.matches("[0-9]+") || !Token.validate(token)) {
                return error(403, "Invalid token");
            }
            synchronized (players) {
                switch (endpoint) {
                    case "/register":
                        return register(form);
                    case "/register/social":
                        return postRegister(form);
                    case "/score":
                        return score(form);
                    case "/rank":
                        return rank(form);
                    case "/friends":
                        return friends(form.get("username"));
                }
            }
        }
        return error(404, "No " + method + " " + endpoint);
    }

    private Reply myPrizes(String username) {
        JsonArray mine = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("prizesWon")) {
            JsonObject won = e.getAsJsonObject();
            if (won.get("username").getAsString().equals(username)) {
                JsonObject prize = won.deepCopy();
                prize.remove("username");
                mine.add(prize);
            }
        }
        return ok(mine);
    }

    /** One group: the league of the data file as it stands, its avatar path served by this server. */
    private Reply league() {
        JsonObject group = data.getAsJsonObject("league").deepCopy();
        String avatar = group.get("avatar").getAsString();
        group.addProperty("avatar", avatar.startsWith("/") ? getBaseUrl() + avatar : avatar);
        JsonArray groups = new JsonArray();
        groups.add(group);
        return ok(groups);
    }

    private Reply register(Map<String, String> form) {
        String username = form.get("username");
        if (username == null || username.trim().isEmpty()) {
            return error(400, "A username is required");
        }
        if (players.containsKey(username)) {
            return error(400, "The username " + username + " is already taken");
        }
        Player p = new Player();
        p.username = username;
        p.firstName = value(form.get("firstName"));
        p.lastName = value(form.get("lastName"));
        p.socialId = value(form.get("socialId"));
        p.friends = split(form.get("friends"));
        p.score = Math.max(0, toInt(form.get("score"), 0));
        players.put(username, p);

        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        return ok(body);
    }

    private Reply postRegister(Map<String, String> form) {
        Player p = players.get(form.get("username"));
        String socialId = value(form.get("socialId"));
        if (p == null) {
            return error(400, "Unknown player");
        }
        if (socialId.isEmpty()) {
            return error(400, "A social id is required");
        }
        for (Player other : players.values()) {
            if (other != p && socialId.equals(other.socialId)) {
                return error(400, "This account is tied to another player");
            }
        }
        if (!p.socialId.isEmpty() && !p.socialId.equals(socialId)) {
            return error(400, "This player is tied to another account");
        }
        p.socialId = socialId;
        Set<String> friends = split(form.get("friends"));
        if (!friends.isEmpty()) {
            p.friends = friends;
        }

        JsonObject body = new JsonObject();
        body.addProperty("username", p.username);
        return ok(body);
    }

    private Reply score(Map<String, String> form) {
        Player p = players.get(form.get("username"));
        Integer points = toInt(form.get("score"), null);
        String type = form.get("type");
        if (p == null) {
            return error(400, "Unknown player");
        }
        if (points == null || points < 0) {
            return error(400, "Invalid score");
        }
        if (!"GAME".equals(type) && !"QUIZ".equals(type)) {
            return error(400, "Invalid score type");
        }
        p.score += points;

        JsonObject body = new JsonObject();
        body.addProperty("username", p.username);
        body.addProperty("score", p.score);
        if ("GAME".equals(type)) {
            instantWin(p, points, body);
        }
        return ok(body);
    }

    /**
     * A GAME score at or above instantWin.minScore wins the first of instantWin.prizes that the prize
     * board still has: one fewer remains, it joins the player's prizes, and the answer carries it
     * ("prize") with the win message. With none left the answer carries only the sold-out message.
     */
    private void instantWin(Player p, int points, JsonObject body) {
        JsonObject rule = data.getAsJsonObject("instantWin");
        if (points < rule.get("minScore").getAsInt()) {
            return;
        }
        JsonArray won = data.getAsJsonArray("prizesWon");
        for (JsonElement e : rule.getAsJsonArray("prizes")) {
            JsonObject prize = e.getAsJsonObject();
            for (JsonElement r : data.getAsJsonArray("prizesRemaining")) {
                JsonObject remaining = r.getAsJsonObject();
                int left = remaining.get("quantity").getAsInt();
                if (remaining.get("icon").equals(prize.get("icon")) && left > 0) {
                    remaining.addProperty("quantity", left - 1);
                    JsonObject win = new JsonObject();
                    win.add("icon", prize.get("icon"));
                    win.add("name", prize.get("name"));
                    win.addProperty("quantity", 1);
                    win.addProperty("code", String.format("IW-%04d", won.size() + 1));
                    JsonObject mine = win.deepCopy();
                    mine.addProperty("username", p.username);
                    won.add(mine);
                    body.add("prize", win);
                    body.add("message", rule.get("message"));
                    return;
                }
            }
        }
        body.add("message", rule.get("soldOutMessage"));
    }

    /** Players best first, page by page (the first page is 1); rank is the asking player's dense rank, 0 if unknown. */
    private Reply rank(Map<String, String> form) {
        int page = toInt(form.get("page"), 1);
        int size = toInt(form.get("size"), 100);
        if (page < 1 || size < 1) {
            return error(400, "Invalid page");
        }
        List<Player> sorted = new ArrayList<Player>(players.values());
        sorted.sort(Comparator.comparingInt((Player p) -> p.score).reversed());

        Player me = players.get(form.get("username"));
        Set<Integer> higher = new HashSet<Integer>();
        for (Player p : sorted) {
            if (me != null && p.score > me.score) {
                higher.add(p.score);
            }
        }

        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(sorted.size(), page * size); i++) {
            JsonObject entry = new JsonObject();
            entry.addProperty("username", sorted.get(i).username);
            entry.addProperty("score", sorted.get(i).score);
            list.add(entry);
        }
        JsonObject body = new JsonObject();
        body.addProperty("rank", me == null ? 0 : higher.size() + 1);
        body.add("players", list);
        return ok(body);
    }

    /** The player and everyone tied to them by social id in either's friend list, best first. */
    private Reply friends(String username) {
        Player me = players.get(username);
        if (me == null) {
            return error(400, "Unknown player");
        }
        List<Player> league = new ArrayList<Player>();
        league.add(me);
        for (Player p : players.values()) {
            if (p != me && ((!p.socialId.isEmpty() && me.friends.contains(p.socialId))
                    || (!me.socialId.isEmpty() && p.friends.contains(me.socialId)))) {
                league.add(p);
            }
        }
        league.sort(Comparator.comparingInt((Player p) -> p.score).reversed());

        JsonArray list = new JsonArray();
        for (Player p : league) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", p.name());
            entry.addProperty("username", p.username);
            entry.addProperty("score", p.score);
            entry.addProperty("socialId", p.socialId);
            list.add(entry);
        }
        return ok(list);
    }

    private static Reply ok(JsonElement body) {
        return new Reply(200, "application/json", body.toString());
    }

    private static Reply error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return new Reply(status, "application/json", body.toString());
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Form or query string; a name given twice keeps its last value. */
    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<String, String>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static Set<String> split(String list) {
        Set<String> ids = new HashSet<String>();
        for (String id : value(list).split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    private static String value(String s) {
        return s == null ? "" : s.trim();
    }

    private static Integer toInt(String s, Integer fallback) {
        try {
            return Integer.valueOf(value(s));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
