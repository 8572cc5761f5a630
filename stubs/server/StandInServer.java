// Stand-in for the app's REST server and for the Vimeo player-config service, used for running and
// testing the app on this machine (the real server cannot be reached here). Its settings come from
// src/main/res/values/api.xml and its data from stubs/catalogue.json; its state lives in memory.
// Run from the repository root: java stubs/server/StandInServer.java
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class StandInServer {

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static HttpServer server;
    private static ExecutorService executor;
    private static State state;

    private StandInServer() {
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stand-in server listening at " + state.base);
    }

    /** Starts the server with fresh state; does nothing when it is already running. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        State fresh = new State(findRoot());
        URI base = URI.create(fresh.base);
        HttpServer created = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        created.setExecutor(executor);
        created.createContext("/", exchange -> {
            try {
                fresh.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "application/json", "{\"code\":\"internal_error\"}".getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        state = fresh;
        created.start();
        server = created;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            state = null;
        }
    }

    /** The address the server answers at (BASE_URL), or null when it is not running. */
    public static synchronized String baseUrl() {
        return state == null ? null : state.base;
    }

    /** The folder holding src/main/res/values/api.xml: the working directory or one above it. */
    private static Path findRoot() throws IOException {
        for (Path p = Path.of("").toAbsolutePath(); p != null; p = p.getParent()) {
            if (Files.exists(p.resolve("src/main/res/values/api.xml"))) {
                return p;
            }
        }
        throw new IOException("src/main/res/values/api.xml not found from " + Path.of("").toAbsolutePath());
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Per-account state kept in memory. */
    static final class Account {
        final Map<String, Object> data;
        String pushId = "";
        boolean notificationsRead;
        final Map<Integer, String> favourites = new LinkedHashMap<>();
        final Map<Integer, LocalDateTime> downloads = new LinkedHashMap<>();
        final Map<Integer, String[]> videos = new LinkedHashMap<>();

        Account(Map<String, Object> data) {
            this.data = data;
        }

        String get(String key) {
            return String.valueOf(data.get(key));
        }
    }

    @SuppressWarnings("unchecked")
    static final class State {
        final String base;
        final String basePath;
        final Map<String, String> apiNames = new HashMap<>(); // request path -> string name
        final String vimeoPath;
        final String signUpPath;
        final String forgotPath;
        final Map<String, Object> catalogue;
        final Map<Integer, Map<String, Object>> items = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> pages = new HashMap<>(); // link path -> item
        final Map<String, String> files = new HashMap<>(); // file path -> title
        final Map<String, byte[]> made = new ConcurrentHashMap<>();
        final Map<String, Account> accounts = new LinkedHashMap<>();
        final Map<String, Account> tokens = new ConcurrentHashMap<>();

        State(Path root) throws IOException {
            String xml = Files.readString(root.resolve("src/main/res/values/api.xml"));
            Map<String, String> strings = new HashMap<>();
            Matcher m = Pattern.compile("<string\\s+name=\"(\\w+)\"[^>]*>([^<]*)</string>").matcher(xml);
            while (m.find()) {
                strings.put(m.group(1), m.group(2).trim());
            }
            base = strings.get("BASE_URL");
            basePath = URI.create(base).getPath();
            for (String name : List.of("LOGIN_URL", "HOMEPAGE_URL", "LIBRARY_URL", "SEARCH_MEDIA_LIBRARY",
                    "EVENTS_COURSES", "GET_NOTIFICATIONS", "READ_NOTIFICATIONS", "UPDATE_PUSH_ID_FOR_NOTIFICATIONS",
                    "ADD_DOWNLOAD_URL", "EXTEND_DOWNLOAD_URL", "REMOVE_DOWNLOAD_URL", "ADD_FAVOURITE_URL",
                    "REMOVE_FAVOURITE_URL", "PAUSE_VIDEO", "REMOVE_VIDEO")) {
                apiNames.put(basePath + strings.get(name), name);
            }
            vimeoPath = URI.create(strings.get("VIMEO_PLAYER_URL")).getPath();
            signUpPath = URI.create(strings.get("sign_up_url")).getPath();
            forgotPath = URI.create(strings.get("forgot_password_url")).getPath();

            String text = Files.readString(root.resolve("stubs/catalogue.json")).replace("{base}", base);
            Matcher d = Pattern.compile("\\{date([+-]\\d+)(?:\\|([^}]*))?\\}").matcher(text);
            StringBuilder sb = new StringBuilder();
            while (d.find()) {
                LocalDateTime when = LocalDate.now().plusDays(Integer.parseInt(d.group(1).replace("+", ""))).atTime(9, 0);
                String pattern = d.group(2) == null ? "yyyy-MM-dd HH:mm:ss" : d.group(2);
                d.appendReplacement(sb, Matcher.quoteReplacement(when.format(DateTimeFormatter.ofPattern(pattern, Locale.US))));
            }
            d.appendTail(sb);
            catalogue = (Map<String, Object>) Json.parse(sb.toString());

            for (Object o : list("media")) {
                addItem((Map<String, Object>) o);
            }
            for (Object o : list("news")) {
                addItem((Map<String, Object>) o);
            }
            for (Object o : list("events")) { // each event's website is a page here
                Object site = ((Map<String, Object>) o).get("event_contact_website");
                Object url = site instanceof Map ? ((Map<String, Object>) site).get("url") : null;
                if (url instanceof String && ((String) url).startsWith(base)) {
                    pages.put(URI.create((String) url).getPath(), (Map<String, Object>) o);
                }
            }
            Matcher f = Pattern.compile(Pattern.quote(base) + "[^\"'\\\\\\s<>]+\\.(png|pdf|mp4|ppt)").matcher(text);
            while (f.find()) {
                String path = URI.create(f.group()).getPath();
                files.put(path, path.substring(path.lastIndexOf('/') + 1));
            }
            for (Object o : list("accounts")) {
                Account a = new Account((Map<String, Object>) o);
                accounts.put(a.get("username").toLowerCase(Locale.ROOT), a);
            }
        }

        private void addItem(Map<String, Object> item) {
            items.put(((Number) item.get("id")).intValue(), item);
            Object link = item.get("link");
            if (link instanceof String && ((String) link).startsWith(base)) {
                pages.put(URI.create((String) link).getPath(), item);
            }
        }

        List<Object> list(String key) {
            Object v = catalogue.get(key);
            return v instanceof List ? (List<Object>) v : new ArrayList<>();
        }

        Map<String, Object> settings() {
            return (Map<String, Object>) catalogue.get("settings");
        }

        List<Object> itemsOfType(String type) {
            List<Object> out = new ArrayList<>();
            for (Object o : list("media")) {
                if (type.equals(((Map<String, Object>) o).get("media-item__type"))) {
                    out.add(o);
                }
            }
            return out;
        }

        // ---- HTTP ----

        void handle(HttpExchange ex) throws IOException {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod())) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String name = apiNames.get(path);
                Object answer = name == null
                        ? null
                        : api(name, form(body), ex.getRequestHeaders().getFirst("Authorization"));
                if (answer == null) {
                    json(ex, 404, Json.obj("code", "rest_no_route", "message", "No route was found matching the URL and request method"));
                } else if (answer instanceof Refusal) {
                    json(ex, 403, ((Refusal) answer).body);
                } else {
                    json(ex, 200, answer);
                }
            } else if (path.startsWith(vimeoPath) && path.endsWith("/config")) {
                String id = path.substring(vimeoPath.length(), path.length() - "/config".length());
                Object file = ((Map<String, Object>) catalogue.get("vimeo")).get(id);
                if (file == null) {
                    json(ex, 404, Json.obj("message", "Sorry, this video does not exist.", "title", "Sorry"));
                } else {
                    Map<String, Object> progressive = Json.obj("url", file, "mime", "video/mp4", "quality", "360p",
                            "width", 640, "height", 360);
                    // The player config carries only request.files.progressive, with one 640x360
                    // MP4 entry whose url is the catalogue's vimeo value, and video.id. Every
                    // other field of the service's full config is absent, so app code that reads
                    // those fields gets nothing here.
                    json(ex, 200, Json.obj("request", Json.obj("files", Json.obj("progressive", List.of(progressive))),
                            "video", Json.obj("id", Long.parseLong(id))));
                }
            } else if (path.equals(signUpPath) || path.equals(forgotPath)) {
                String what = path.equals(signUpPath) ? "Sign up" : "Forgot password";
                send(ex, 200, "text/plain; charset=utf-8",
                        (what + "\n\nThis page of the stand-in server stands for the website's " + what.toLowerCase(Locale.ROOT)
                                + " form.\n").getBytes(StandardCharsets.UTF_8));
            } else if (pages.containsKey(path)) {
                Map<String, Object> item = pages.get(path);
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + rendered(item, "title")
                        + "</title></head><body><h1>" + rendered(item, "title") + "</h1>" + rendered(item, "location") + rendered(item, "content")
                        + "</body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else if (files.containsKey(path)) {
                String file = files.get(path);
                String ext = file.substring(file.lastIndexOf('.') + 1);
                byte[] bytes = made.computeIfAbsent(path, p -> makeFile(file, ext));
                String type = Map.of("png", "image/png", "pdf", "application/pdf", "mp4", "video/mp4",
                        "ppt", "application/vnd.ms-powerpoint").get(ext);
                send(ex, 200, type, bytes);
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        }

        void json(HttpExchange ex, int code, Object value) throws IOException {
            send(ex, code, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        /** k=v&k=v, decoded the way a form parser would (the app percent-encodes its text values, not its JSON or numbers). */
        static Map<String, String> form(String body) {
            Map<String, String> out = new HashMap<>();
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    v = URLDecoder.decode(v, StandardCharsets.UTF_8);
                } catch (IllegalArgumentException keepRaw) {
                    // not percent-encoded: keep as sent
                }
                out.put(k, v);
            }
            return out;
        }

        static String rendered(Map<String, Object> item, String key) {
            Object v = item.get(key);
            return v instanceof Map ? String.valueOf(((Map<String, Object>) v).get("rendered")) : v == null ? "" : v.toString();
        }

        // ---- API ----

        synchronized Object api(String name, Map<String, String> p, String authorization) {
            if (name.equals("LOGIN_URL")) {
                return login(p);
            }
            String token = authorization != null && authorization.startsWith("Bearer ")
                    ? authorization.substring("Bearer ".length()).trim() : "";
            // Tokens here are random 32-character hex strings made from a UUID, not JWTs. They are
            // kept only in memory, none ever expires, and all of them are lost when stop clears
            // the state, so a test has to sign in again after a restart.
            Account a = tokens.get(token);
            if (a == null) {
                return Json.obj("code", "jwt_auth_invalid_token", "message", "Expired token", "data", Json.obj("status", 403));
            }
            Integer media = parseId(p.get("media"));
            switch (name) {
                case "HOMEPAGE_URL":
                    for (String id : split(p.get("extend"))) {
                        extend(a, parseId(id));
                    }
                    for (String id : split(p.get("remove"))) {
                        a.downloads.remove(parseId(id));
                    }
                    for (String played : split(p.get("video_played"))) {
                        String[] f = played.split(":");
                        if (f.length == 3 && parseId(f[0]) != null) {
                            setVideo(a, parseId(f[0]), f[1], f[2]);
                        }
                    }
                    return home(a);
                case "LIBRARY_URL":
                    return library();
                case "SEARCH_MEDIA_LIBRARY":
                    return search(p.getOrDefault("search", ""));
                case "EVENTS_COURSES":
                    return new ArrayList<>(list("events"));
                case "GET_NOTIFICATIONS":
                    List<Object> out = new ArrayList<>();
                    for (Object o : list("notifications")) {
                        Map<String, Object> n = new LinkedHashMap<>((Map<String, Object>) o);
                        n.put("status", a.notificationsRead ? "2" : "1");
                        out.add(n);
                    }
                    return out;
                case "READ_NOTIFICATIONS":
                    a.notificationsRead = true;
                    return Json.obj("success", true);
                case "UPDATE_PUSH_ID_FOR_NOTIFICATIONS":
                    a.pushId = p.getOrDefault("push_id", "");
                    return Json.obj("success", true);
                case "ADD_DOWNLOAD_URL":
                    if (!items.containsKey(media)) {
                        return unknownMedia();
                    }
                    a.downloads.put(media, LocalDateTime.now().plusDays(extendDays()).withNano(0));
                    return Json.obj("success", true, "expire_date", a.downloads.get(media).format(DATE));
                case "EXTEND_DOWNLOAD_URL":
                    if (!items.containsKey(media)) {
                        return unknownMedia();
                    }
                    extend(a, media);
                    return Json.obj("success", true, "expire_date", a.downloads.get(media).format(DATE));
                case "REMOVE_DOWNLOAD_URL":
                    a.downloads.remove(media);
                    return Json.obj("success", true);
                case "ADD_FAVOURITE_URL":
                    if (!items.containsKey(media)) {
                        return unknownMedia();
                    }
                    String type = p.getOrDefault("type", "");
                    a.favourites.put(media, type.isEmpty() ? "media" : type);
                    return Json.obj("success", true);
                case "REMOVE_FAVOURITE_URL":
                    a.favourites.remove(media);
                    return Json.obj("success", true);
                case "PAUSE_VIDEO":
                    if (!items.containsKey(media)) {
                        return unknownMedia();
                    }
                    setVideo(a, media, p.getOrDefault("current_time", "0"), p.getOrDefault("total_time", "0"));
                    return Json.obj("success", true);
                case "REMOVE_VIDEO":
                    a.videos.remove(media);
                    return Json.obj("success", true);
                default:
                    return null;
            }
        }

        Object login(Map<String, String> p) {
            Account a = accounts.get(p.getOrDefault("username", "").trim().toLowerCase(Locale.ROOT));
            if (a == null || !a.get("password").equals(p.get("password"))) {
                return new Refusal(Json.obj("code", a == null ? "[jwt_auth] invalid_username" : "[jwt_auth] incorrect_password",
                        "message", "The username or password you entered is incorrect.", "data", Json.obj("status", 403)));
            }
            if (p.containsKey("push_id")) {
                a.pushId = p.get("push_id");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, a);
            return Json.obj("token", token, "user_email", a.get("email"), "user_nicename", a.get("username"),
                    "user_display_name", a.get("display_name"));
        }

        Map<String, Object> home(Account a) {
            List<Object> downloads = new ArrayList<>();
            a.downloads.forEach((id, expire) -> downloads.add(
                    Json.obj("media_id", id, "expire_date", expire.format(DATE), "data", items.get(id))));
            Map<String, Object> favorites = Json.obj("downloads", downloads, "media", new ArrayList<>(), "news", new ArrayList<>());
            a.favourites.forEach((id, type) -> ((List<Object>) favorites.computeIfAbsent(type, t -> new ArrayList<>()))
                    .add(Json.obj("media_id", id, "data", items.get(id))));
            Map<String, Object> videoStatus = new LinkedHashMap<>();
            a.videos.forEach((id, t) -> videoStatus.put(String.valueOf(id), Json.obj("current_time", t[0], "video_total", t[1])));
            return Json.obj("news", list("news"), "events", list("events"), "video", itemsOfType("19"),
                    "anatomy", list("anatomy"), "settings", settings(), "favorites", favorites, "video_status", videoStatus);
        }

        Map<String, Object> library() {
            Map<String, Object> media = new LinkedHashMap<>();
            for (Object o : list("media")) {
                String type = String.valueOf(((Map<String, Object>) o).get("media-item__type"));
                ((List<Object>) media.computeIfAbsent(type, t -> new ArrayList<>())).add(o);
            }
            media.put("22", list("news"));
            return Json.obj("anatomy", list("anatomy"), "topic", list("topic"), "video_type", list("video_type"),
                    "media", media, "news", list("news"));
        }

        List<Object> search(String term) {
            List<Object> out = new ArrayList<>();
            String t = term.trim().toLowerCase(Locale.ROOT);
            if (t.isEmpty()) {
                return out;
            }
            for (Map<String, Object> item : items.values()) {
                String text = (rendered(item, "title") + " " + rendered(item, "content") + " " + rendered(item, "excerpt"))
                        .replaceAll("<[^>]*>", " ").toLowerCase(Locale.ROOT);
                if (text.contains(t)) {
                    out.add(item);
                }
            }
            return out;
        }

        int extendDays() {
            return ((Number) settings().get("extend_days")).intValue();
        }

        void extend(Account a, Integer media) {
            if (media != null && items.containsKey(media)) {
                LocalDateTime from = a.downloads.getOrDefault(media, LocalDateTime.now().withNano(0));
                a.downloads.put(media, from.plusDays(extendDays()));
            }
        }

        static void setVideo(Account a, Integer media, String current, String total) {
            try {
                double c = Double.parseDouble(current);
                double t = Double.parseDouble(total);
                if (c >= t) {
                    a.videos.remove(media);
                } else {
                    a.videos.put(media, new String[] {String.valueOf(c), String.valueOf(t)});
                }
            } catch (NumberFormatException ignored) {
                // malformed times are ignored
            }
        }

        static Map<String, Object> unknownMedia() {
            return Json.obj("success", false, "message", "Unknown media");
        }

        static Integer parseId(String s) {
            try {
                return s == null ? null : Integer.valueOf(s.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        static List<String> split(String s) {
            List<String> out = new ArrayList<>();
            if (s != null) {
                for (String part : s.split(",")) {
                    if (!part.isBlank()) {
                        out.add(part.trim());
                    }
                }
            }
            return out;
        }

        // ---- files ----

        static byte[] makeFile(String name, String ext) {
            try {
                switch (ext) {
                    case "png": {
                        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
                        Graphics2D g = img.createGraphics();
                        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f));
                        g.fillRect(0, 0, 320, 180);
                        g.setColor(Color.WHITE);
                        g.fillOval(110, 40, 100, 100);
                        g.dispose();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        ImageIO.write(img, "png", out);
                        return out.toByteArray();
                    }
                    case "pdf":
                        return pdf(name);
                    case "mp4": // an ISO-media "ftyp" box: a few bytes, not a playable film
                        return new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                                'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
                    default:
                        return ("Stand-in file " + name + "\n").getBytes(StandardCharsets.US_ASCII);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** A minimal valid one-page PDF that shows the file's name. */
        static byte[] pdf(String name) {
            String text = "BT /F1 18 Tf 72 720 Td (" + name.replaceAll("[()\\\\]", "") + ") Tj ET";
            String[] objects = {
                    "<< /Type /Catalog /Pages 2 0 R >>",
                    "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                    "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                    "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                    "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
            StringBuilder sb = new StringBuilder("%PDF-1.4\n");
            StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
            for (int i = 0; i < objects.length; i++) {
                xref.append(String.format("%010d 00000 n \n", sb.length()));
                sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
            }
            int start = sb.length();
            sb.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                    .append(start).append("\n%%EOF\n");
            return sb.toString().getBytes(StandardCharsets.US_ASCII);
        }
    }

    /** A login refusal, answered with HTTP 403. */
    static final class Refusal {
        final Object body;

        Refusal(Object body) {
            this.body = body;
        }
    }

    /** A tiny JSON reader/writer: objects are LinkedHashMaps, arrays Lists, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Map<String, Object> obj(Object... kv) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int k = 0; k < kv.length; k += 2) {
                m.put((String) kv[k], kv[k + 1]);
            }
            return m;
        }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != text.length()) {
                throw j.error("trailing text");
            }
            return v;
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("JSON: " + what + " at " + i);
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private Object value() {
            ws();
            if (i >= s.length()) {
                throw error("unexpected end");
            }
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    ws();
                    String key = string();
                    ws();
                    expect(':');
                    m.put(key, value());
                    ws();
                    if (s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect('}');
                        return m;
                    }
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect(']');
                        return l;
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            // Any run of sign, digit, dot and exponent characters is taken and left to
            // Long.valueOf or Double.valueOf to check. This reader therefore accepts forms the
            // JSON standard forbids: "01" is read as the Long 1, and "+5" fails the integer
            // pattern and is read as the Double 5.0.
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String num = s.substring(start, i);
            if (num.isEmpty()) {
                throw error("unexpected '" + c + "'");
            }
            return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) {
                throw error("expected '" + c + "'");
            }
            i++;
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: sb.append(e);
                    }
                } else {
                    // Raw control characters and line breaks inside a string are kept as they are.
                    // The JSON standard requires such characters to be escaped, so this reader
                    // accepts text that a strict parser refuses.
                    sb.append(c);
                }
            }
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(v, sb);
            return sb.toString();
        }

        @SuppressWarnings("unchecked")
        private static void write(Object v, StringBuilder sb) {
            if (v == null || v instanceof Boolean || v instanceof Number) {
                sb.append(v);
            } else if (v instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                    sb.append(first ? "" : ",");
                    first = false;
                    write(e.getKey(), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object o : (List<Object>) v) {
                    sb.append(first ? "" : ",");
                    first = false;
                    write(o, sb);
                }
                sb.append(']');
            } else {
                sb.append('"');
                for (char c : v.toString().toCharArray()) {
                    if (c == '"' || c == '\\') {
                        sb.append('\\').append(c);
                    } else if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
                sb.append('"');
            }
        }
    }
}
