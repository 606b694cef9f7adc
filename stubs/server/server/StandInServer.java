// Stand-in backend for the bookstore app (not the real server): a small HTTP server on 127.0.0.1 that speaks the
// app's wire protocol (form field `input`: URL-encoded Base64 AES via the app's own AESOperator; answers encoded
// the same way), serves pictures, the video, the update APK and uploaded avatars under
// /digitalplatform-app-rest/files/ (Content-Length, Range), and stands in for WeChat's code-for-token exchange.
// Run alone (port 8080 unless given):
//   mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
//   java -cp target/test-classes:target/classes:$(cat target/cp.txt) server.StandInServer 8080
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jr.bookstore.util.AESOperator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Runs an HTTP server on the loopback address with one handler for all paths: paths under ROOT +
 * "files/" are served from the Store's in-memory files, with byte ranges; /sns/oauth2/access_token
 * gets a WeChat-style token answer; and POSTs under ROOT go to Api. Api's JSON answer has each
 * quoted "files/ link made absolute from the request's Host header, and is then AES-encrypted and
 * URL-encoded. The constructor loads the Store and builds every served file before it starts
 * listening.
 */
public final class StandInServer {
    static final String ROOT = "/digitalplatform-app-rest/";
    private static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer http;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final Store store;
    private final Api api;
    /** While set, every API call answers 503, as a backend that is down does (tests of the app's error paths). */
    public volatile boolean down;

    private StandInServer(int port, File home) throws IOException {
        store = new Store(new File(home, "seed.json"));
        api = new Api(store);
        makeFiles(home);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(threads);
        http.start();
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port) with the seed data. */
    public static StandInServer start(int port) {
        try {
            return new StandInServer(port, home());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + ROOT;
    }

    public String wechatUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public Store store() {
        return store;
    }

    public void stop() {
        http.stop(0);
        threads.shutdownNow();
    }

    public static void main(String[] args) {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in server: " + server.baseUrl() + "  (WeChat exchange: " + server.wechatUrl() + ")");
    }

    /** stubs/server: from the project folder, or found from target/test-classes. */
    private static File home() {
        File home = new File("stubs/server");
        if (home.isDirectory()) return home;
        try {
            return new File(new File(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "../../stubs/server");
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- requests ----------------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith(ROOT + "files/")) {
                serveFile(ex, path.substring(ROOT.length()));
            } else if (path.equals("/sns/oauth2/access_token")) {
                send(ex, 200, "application/json; charset=UTF-8", wechatToken(query(ex.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith(ROOT) && "POST".equals(ex.getRequestMethod())) {
                if (down) send(ex, 503, "text/plain", "down".getBytes(StandardCharsets.UTF_8));
                else call(ex, path.substring(ROOT.length()));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** One API call: decode `input` (form field, or multipart part with the upload beside it), answer, encode. */
    private void call(HttpExchange ex, String endpoint) throws Exception {
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type"), input;
        byte[] upload = null;
        if (type != null && type.startsWith("multipart/")) {
            Map<String, byte[]> parts = multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            input = parts.containsKey("input") ? new String(parts.get("input"), StandardCharsets.UTF_8) : null;
            upload = parts.get("imageData");
        } else {
            input = query(new String(body, StandardCharsets.UTF_8)).get("input");
        }
        JsonObject in = body.length == 0 ? new JsonObject() : decode(input);
        JsonObject answer = in == null ? Api.fail(0, "请求数据无法解析") : api.answer(endpoint, in, upload);
        if (answer == null) {
            send(ex, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + ROOT;
        String json = JSON.toJson(answer).replace("\"files/", "\"" + base + "files/");
        send(ex, 200, "text/plain; charset=UTF-8", URLEncoder.encode(AESOperator.getInstance().encrypt(json), "UTF-8").getBytes(StandardCharsets.UTF_8));
    }

    /** The request JSON from `input` (URL-encoded Base64 AES), or null when it is missing or unreadable. */
    private static JsonObject decode(String input) {
        try {
            String base64 = input.contains("%") ? URLDecoder.decode(input, "UTF-8") : input;
            return new JsonParser().parse(AESOperator.getInstance().decrypt(base64)).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, String> query(String text) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (text == null) return fields;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    /** The parts of a multipart/form-data body by their name. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headEnd < 0 || !name.find() || name.start() > headEnd) continue;
            String data = part.substring(headEnd + 4, Math.max(headEnd + 4, part.length() - 2));
            parts.put(name.group(1), data.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    /** WeChat's code-for-token exchange stand-in: the app's id and secret must match; openid follows from the code. */
    private String wechatToken(Map<String, String> q) {
        // On success this answers only access_token and openid, where WeChat's own endpoint also
        // returns expires_in, refresh_token and scope. Here the openid is made from the code, so
        // each code gives a different user, while WeChat's openid stays the same for one user of
        // one app whatever code is exchanged. The errcodes 40125 and 40029 are WeChat's own for a
        // bad app secret and a bad code.
        Map<String, Object> answer = new LinkedHashMap<>();
        Map<String, String> app;
        synchronized (store) {
            app = store.find("apps", "appId", q.get("appid"));
        }
        if (app == null || !app.get("appSecret").equals(q.get("secret"))) {
            answer.put("errcode", 40125);
            answer.put("errmsg", "invalid appsecret");
        } else if (q.get("code") == null || q.get("code").isEmpty() || !"authorization_code".equals(q.get("grant_type"))) {
            answer.put("errcode", 40029);
            answer.put("errmsg", "invalid code");
        } else {
            answer.put("access_token", "at_" + q.get("code"));
            answer.put("openid", "wx_" + q.get("code"));
        }
        return JSON.toJson(answer);
    }

    // ---- files -------------------------------------------------------------------------------------------------

    private void serveFile(HttpExchange ex, String path) throws IOException {
        byte[] data = store.file(path);
        if (data == null) {
            send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int from = 0, to = data.length - 1, code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.matches("bytes=(\\d+-\\d*|-\\d+)")) {
            String[] ends = range.substring(6).split("-", -1);
            if (ends[0].isEmpty()) {
                from = Math.max(0, data.length - Integer.parseInt(ends[1]));
            } else {
                from = Integer.parseInt(ends[0]);
                if (!ends[1].isEmpty()) to = Math.min(to, Integer.parseInt(ends[1]));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        byte[] slice = new byte[to - from + 1];
        System.arraycopy(data, from, slice, 0, slice.length);
        send(ex, code, contentType(path), slice);
    }

    private static String contentType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1);
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "mp4": return "video/mp4";
            case "apk": return "application/vnd.android.package-archive";
            case "html": return "text/html; charset=UTF-8";
            default: return "application/octet-stream";
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod()) || data.length == 0) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * The files: those under stubs/server/files (the video), a solid-colour PNG for every picture the data names,
     * an HTML page per banner and page code, and the update APK (a small zip).
     */
    private void makeFiles(File home) throws IOException {
        Path dir = new File(home, "files").toPath();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                for (Path p : paths.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    store.putFile("files/" + dir.relativize(p).toString().replace(File.separatorChar, '/'), Files.readAllBytes(p));
                }
            }
        }
        Matcher pictures = Pattern.compile("files/[\\w/.-]+\\.png").matcher(store.dump());
        while (pictures.find()) {
            String path = pictures.group();
            if (store.file(path) != null) continue;
            boolean cover = path.contains("/covers/"), banner = path.contains("/banners/"), avatar = path.contains("/avatars/");
            int colour = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.45f, 0.8f);
            store.putFile(path, png(banner ? 720 : cover ? 240 : avatar ? 160 : 400, banner ? 300 : cover ? 320 : avatar ? 160 : 300, colour));
        }
        for (String table : new String[]{"banners", "pageCodes"}) {
            for (Map<String, String> r : store.all(table, null, null)) {
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + r.get("name") + "</title></head><body><h3>"
                        + r.get("name") + "</h3><p>" + r.get("content") + "</p></body></html>";
                store.putFile("files/pages/" + r.get("id") + ".html", html.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(apk)) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write("书城更新包（替身服务器生成的占位文件）".getBytes(StandardCharsets.UTF_8));
        }
        List<String> apks = store.all("releases", null, null).stream().map(r -> r.get("filePath")).distinct().collect(Collectors.toList());
        for (String path : apks) store.putFile(path, apk.toByteArray());
    }

    /** A PNG of one solid colour (8-bit RGB, no filtering). */
    static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
            byte[] line = new byte[1 + 3 * width];
            for (int x = 0; x < width; x++) {
                line[1 + 3 * x] = (byte) (rgb >> 16);
                line[2 + 3 * x] = (byte) (rgb >> 8);
                line[3 + 3 * x] = (byte) rgb;
            }
            for (int y = 0; y < height; y++) deflate.write(line);
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 2, 0, 0, 0});
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.writeInt(data.length);
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
