// Stand-in for the API server behind Api.SITE (https://moonlight.example) and for the live ingest
// behind rtmp://live.streamhub.example:1935: a small working replacement that runs on this machine,
// HTTPS on 127.0.0.1:443 and the ingest on 127.0.0.1:1935, started from the data file in stubs/.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiServer {
    public static final String OUTBOX = "target/outbox.txt";
    private static final String PASSWORD = "standin";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern STATUS = Pattern.compile("/api/owncast/channels/([^/]+)/status");
    private static final Pattern CHANNEL = Pattern.compile("/api/owncast/mobile/channels/(\\d+)/(settings|credentials)");
    private static HttpsServer https;
    private static ServerSocket ingest;
    private static final List<JSONObject> users = new ArrayList<>(), channels = new ArrayList<>();
    private static final Map<String, Integer> sessions = new HashMap<>();
    private static final Map<String, String> codes = new HashMap<>();
    /** Connected ingest streams by channel key; a channel is live while its count is above 0. */
    private static final Map<String, Integer> streams = new ConcurrentHashMap<>();

    private static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    /** Starts both listeners once per process and (re)loads the data file, dropping what changed in memory. */
    public static synchronized void start() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8));
        users.clear(); channels.clear(); sessions.clear(); codes.clear();
        for (int i = 0; i < data.getJSONArray("users").length(); i++) users.add(data.getJSONArray("users").getJSONObject(i));
        for (int i = 0; i < data.getJSONArray("channels").length(); i++) channels.add(data.getJSONArray("channels").getJSONObject(i));
        if (ingest == null) {
            ServerSocket socket = new ServerSocket(1935, 50, InetAddress.getByName("127.0.0.1"));
            daemon(() -> { while (true) try { Socket client = socket.accept(); daemon(() -> stream(client)).start(); } catch (IOException ignored) {} }).start();
            ingest = socket;
        }
        if (https != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("stubs/server.p12")) { keys.load(input, PASSWORD.toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", ApiServer::handle);
        https.setExecutor(Executors.newCachedThreadPool(ApiServer::daemon));
        https.start();
    }

    /** Stops the HTTPS side, so the app finds the server unreachable until start() runs again. */
    public static synchronized void stop() {
        if (https != null) https.stop(0);
        https = null;
    }

    private static Thread daemon(Runnable task) { Thread thread = new Thread(task); thread.setDaemon(true); return thread; }

    /** The ingest reads the stream's path as one line, accepts a known key with "ok" and keeps it live until the client closes. */
    private static void stream(Socket socket) {
        try (Socket client = socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            OutputStream output = client.getOutputStream();
            // The ingest in this stub reads the stream path as one plain text line ending in a
            // newline, such as "/live/" followed by the key, and answers with a text line. A real
            // RTMP server on port 1935 instead starts with a binary handshake and receives the
            // stream name later, in a publish command.
            String path = reader.readLine();
            String key = path != null && path.startsWith("/live/") ? path.substring(6) : "";
            if (channel("key", key) == null) { output.write("refused: unknown stream key\n".getBytes(StandardCharsets.UTF_8)); return; }
            streams.merge(key, 1, Integer::sum);
            try { output.write("ok\n".getBytes(StandardCharsets.UTF_8)); output.flush(); while (client.getInputStream().read(new byte[4096]) != -1) { } }
            finally { streams.merge(key, -1, Integer::sum); }
        } catch (IOException ignored) { }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        int status = 200;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            JSONObject request = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
            synchronized (ApiServer.class) {
                reply = new JSONObject(Map.of("code", 0, "msg", "ok", "data", answer(exchange, request)));
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = new JSONObject(Map.of("code", refusal.status, "msg", refusal.getMessage()));
        } catch (Exception e) {
            status = 400;
            reply = new JSONObject(Map.of("code", 400, "msg", "請求格式錯誤。"));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    private static JSONObject answer(HttpExchange exchange, JSONObject request) throws Exception {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath(), route = exchange.getRequestMethod() + " " + path;
        int page = Math.max(1, query(uri, "page"));
        Matcher status = STATUS.matcher(path), channel = CHANNEL.matcher(path);
        switch (route) {
            case "POST /api/auth/email/send-code": return sendCode(request.optString("email").toLowerCase(Locale.ROOT), request.optString("event"));
            case "POST /api/auth/register": return register(request);
            case "POST /api/auth/login": {
                JSONObject user = user("email", request.optString("email").toLowerCase(Locale.ROOT));
                if (user == null || !user.getString("password").equals(request.optString("password"))) throw new Refusal(422, "Email 或密碼錯誤。");
                return login(user);
            }
            case "POST /api/auth/password/reset": {
                String email = request.optString("email").toLowerCase(Locale.ROOT);
                JSONObject user = user("email", email);
                if (user == null) throw new Refusal(404, "查無此 Email 帳號。");
                checkCode(email, "password_reset", request.optString("verification_code"));
                user.put("password", request.optString("password"));
                int id = user.getInt("id");
                sessions.values().removeIf(owner -> owner == id);
                return new JSONObject().put("reset", true);
            }
            case "POST /api/auth/logout": caller(exchange); sessions.remove(token(exchange)); return new JSONObject();
            case "GET /api/user/me": {
                JSONObject user = caller(exchange);
                return new JSONObject().put("user", profile(user).put("status", user.getString("status")));
            }
            case "GET /api/owncast/rooms": {
                List<JSONObject> rooms = new ArrayList<>();
                for (JSONObject room : channels) if (room.getBoolean("enabled")) rooms.add(room);
                return page(rooms, page, Integer.getInteger("standin.roomsPageSize", 24), "slug", "title", "description", "state", "viewer_count");
            }
            case "GET /api/owncast/mobile/channels": {
                int owner = caller(exchange).getInt("id");
                List<JSONObject> own = new ArrayList<>();
                for (JSONObject room : channels) if (room.getInt("owner") == owner) own.add(room);
                return page(own, page, Integer.getInteger("standin.channelsPageSize", 20), "id", "slug", "title", "description", "state", "enabled", "chat_enabled", "chat_url");
            }
            default: break;
        }
        if (status.matches() && "GET".equals(exchange.getRequestMethod())) {
            JSONObject room = channel("slug", status.group(1));
            if (room == null || !room.getBoolean("enabled")) throw new Refusal(404, "找不到此頻道。");
            return view(room, "title", "state", "viewer_count", "video_url", "chat_url", "chat_enabled");
        }
        if (channel.matches() && "POST".equals(exchange.getRequestMethod())) {
            JSONObject room = channel("id", Integer.parseInt(channel.group(1)));
            if (room == null || room.getInt("owner") != caller(exchange).getInt("id")) throw new Refusal(404, "找不到此頻道。");
            if ("credentials".equals(channel.group(2))) {
                if (!room.getBoolean("enabled")) throw new Refusal(403, "頻道已停用，無法開播。");
                return new JSONObject().put("server", "rtmp://live.streamhub.example/live").put("key", room.getString("key"));
            }
            String title = request.optString("title");
            if (title.trim().isEmpty()) throw new Refusal(422, "請輸入直播標題。");
            room.put("title", title).put("description", request.optString("description")).put("chat_enabled", "1".equals(request.optString("chat_enabled")));
            return new JSONObject();
        }
        throw new Refusal(404, "找不到此功能。");
    }

    private static JSONObject sendCode(String email, String event) throws Exception {
        if (!"register".equals(event) && !"password_reset".equals(event)) throw new Refusal(422, "驗證用途無效。");
        if ("register".equals(event) && user("email", email) != null) throw new Refusal(409, "此 Email 已註冊，請直接登入。");
        if ("password_reset".equals(event) && user("email", email) == null) throw new Refusal(404, "查無此 Email 帳號。");
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
        codes.put(event + ":" + email, code);
        String line = email + " " + event + " " + code + "\n";
        Files.createDirectories(Paths.get(OUTBOX).getParent());
        Files.write(Paths.get(OUTBOX), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.out.print("[outbox] " + line);
        return new JSONObject().put("sent", true);
    }

    private static JSONObject register(JSONObject request) throws Exception {
        String email = request.optString("email").toLowerCase(Locale.ROOT);
        if (user("email", email) != null) throw new Refusal(409, "此 Email 已註冊，請直接登入。");
        checkCode(email, "register", request.optString("verification_code"));
        int id = 1;
        for (JSONObject user : users) id = Math.max(id, user.getInt("id") + 1);
        JSONObject user = new JSONObject().put("id", id).put("email", email).put("password", request.optString("password"))
                .put("nickname", request.optString("nickname")).put("is_creator", false).put("status", "normal")
                .put("gender", request.optString("gender")).put("birthday", request.optString("birthday"));
        users.add(user);
        return login(user);
    }

    /** A code is good once, for the address and event it was sent for. */
    private static void checkCode(String email, String event, String code) throws Refusal {
        if (code.isEmpty() || !code.equals(codes.get(event + ":" + email))) throw new Refusal(422, "驗證碼錯誤或已失效。");
        codes.remove(event + ":" + email);
    }

    private static JSONObject login(JSONObject user) throws Exception {
        String access = token(), refresh = token();
        sessions.put(access, user.getInt("id"));
        return new JSONObject().put("access_token", access).put("refresh_token", refresh).put("user", profile(user));
    }

    private static JSONObject profile(JSONObject user) throws Exception {
        return new JSONObject().put("id", user.getInt("id")).put("nickname", user.getString("nickname"))
                .put("email", user.getString("email")).put("is_creator", user.getBoolean("is_creator"));
    }

    private static String token() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format(Locale.ROOT, "%02x", b));
        return text.toString();
    }

    private static String token(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    private static JSONObject caller(HttpExchange exchange) throws Exception {
        Integer id = sessions.get(token(exchange));
        JSONObject user = id == null ? null : user("id", id);
        if (user == null) throw new Refusal(401, "登入已過期，請重新登入。");
        return user;
    }

    private static JSONObject user(String field, Object value) {
        for (JSONObject user : users) if (value.equals(user.opt(field))) return user;
        return null;
    }

    private static JSONObject channel(String field, Object value) {
        for (JSONObject room : channels) if (value.equals(room.opt(field))) return room;
        return null;
    }

    /** The fields a reply shows of a channel, with its state from the ingest and its pages on live.streamhub.example. */
    private static JSONObject view(JSONObject room, String... fields) throws Exception {
        JSONObject copy = new JSONObject(room.toString())
                .put("state", streams.getOrDefault(room.getString("key"), 0) > 0 ? "live" : "offline")
                .put("video_url", "https://live.streamhub.example/" + room.getString("slug") + "/embed/video")
                .put("chat_url", "https://live.streamhub.example/" + room.getString("slug") + "/embed/chat");
        JSONObject result = new JSONObject();
        for (String field : fields) result.put(field, copy.get(field));
        return result;
    }

    private static JSONObject page(List<JSONObject> rows, int page, int size, String... fields) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) list.put(view(rows.get(i), fields));
        return new JSONObject().put("list", list).put("total", rows.size()).put("page_size", size);
    }

    private static int query(URI uri, String name) {
        String query = uri.getQuery();
        if (query != null) for (String pair : query.split("&"))
            if (pair.startsWith(name + "=")) try { return Integer.parseInt(pair.substring(name.length() + 1)); } catch (NumberFormatException ignored) { }
        return 1;
    }
}
