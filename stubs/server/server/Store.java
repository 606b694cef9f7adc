// Stand-in backend for the bookstore app (not the real server): the in-memory data of the stand-in server,
// loaded from stubs/server/seed.json, with the rules that several endpoints share (tokens, SMS codes, prices,
// orders, the purchase check). Tests read and alter it through the public methods; all of them lock the store.
package server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

public final class Store {
    static final String PAID = "payment_success", UNPAID = "wait_payment";
    static final String BOOK = "resource_book", STANDARD = "standard", PICTURE = "resource_picture", VIDEO = "resource_video";
    private static final long TOKEN_LIFE = 7L * 24 * 3600 * 1000, CODE_LIFE = 10 * 60 * 1000;

    private final Map<String, List<Map<String, String>>> db;
    private final Map<String, byte[]> files = new HashMap<>();
    private final Random random = new Random();
    private int seq = 1000;

    Store(File seed) throws IOException {
        try (Reader in = new InputStreamReader(Files.newInputStream(seed.toPath()), StandardCharsets.UTF_8)) {
            db = new Gson().fromJson(in, new TypeToken<Map<String, List<Map<String, String>>>>() {}.getType());
        }
        derive();
    }

    // ---- for tests -------------------------------------------------------------------------------------------

    /** The last SMS code sent to the phone and not yet used, or null. */
    public synchronized String smsCode(String phone) {
        Map<String, String> r = find("smsCodes", "phone", phone);
        return r == null ? null : r.get("code");
    }

    /** Creates a paid one-line order for the user (test code only: the way tests buy something). */
    public synchronized String addPaidOrder(String userId, String proId, String resourceType, String spec) {
        Map<String, String> order = newOrder(userId, "Alipay", single(row("proId", proId, "resourceType", resourceType, "type", spec)));
        markPaid(order, "Alipay");
        return order.get("orderId");
    }

    /** A copy of the user found by user id, account name or phone number, or null. */
    public synchronized Map<String, String> user(String idAccountOrPhone) {
        Map<String, String> u = userByLogin(idAccountOrPhone);
        return u == null ? null : new LinkedHashMap<>(u);
    }

    public synchronized List<Map<String, String>> orders(String userId) { return copies("orders", "userId", userId); }

    public synchronized List<Map<String, String>> orderLines(String orderId) { return copies("orderLines", "orderId", orderId); }

    public synchronized List<Map<String, String>> cart(String userId) { return copies("carts", "userId", userId); }

    public synchronized List<Map<String, String>> favourites(String userId) { return copies("favourites", "userId", userId); }

    /** Paper-book bindings (scanned bind keys) of the user. */
    public synchronized List<Map<String, String>> bookBindings(String userId) { return copies("bookBindings", "userId", userId); }

    /** QQ / WeChat bindings (type, openid) of the user. */
    public synchronized List<Map<String, String>> thirdPartyBindings(String userId) { return copies("thirdBindings", "userId", userId); }

    public synchronized List<Map<String, String>> orgApplications() { return copies("orgApplications", null, null); }

    /** Sets the version that version/getVersionInfo offers to the Android app. */
    public synchronized void setReleaseVersion(String version) {
        find("releases", "type", "yywzAppAndroid").put("version", version);
    }

    // ---- tables ------------------------------------------------------------------------------------------------

    List<Map<String, String>> rows(String table) {
        return db.computeIfAbsent(table, k -> new ArrayList<>());
    }

    Map<String, String> find(String table, String key, String value) {
        for (Map<String, String> r : rows(table)) if (value != null && value.equals(r.get(key))) return r;
        return null;
    }

    List<Map<String, String>> all(String table, String key, String value) {
        return rows(table).stream().filter(r -> key == null || value != null && value.equals(r.get(key))).collect(Collectors.toList());
    }

    private List<Map<String, String>> copies(String table, String key, String value) {
        return all(table, key, value).stream().map(LinkedHashMap::new).collect(Collectors.toList());
    }

    static Map<String, String> row(String... keysAndValues) {
        Map<String, String> r = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) if (keysAndValues[i + 1] != null) r.put(keysAndValues[i], keysAndValues[i + 1]);
        return r;
    }

    static <T> List<T> single(T item) {
        List<T> list = new ArrayList<>();
        list.add(item);
        return list;
    }

    String next(String prefix) {
        return prefix + (++seq);
    }

    static String now() {
        return String.valueOf(System.currentTimeMillis());
    }

    static boolean listed(String commaList, String value) {
        if (commaList == null || value == null) return false;
        for (String s : commaList.split(",")) if (s.equals(value)) return true;
        return false;
    }

    synchronized byte[] file(String path) { return files.get(path); }

    /** Serves the data under the path ("files/..."); tests add files with it too. */
    public synchronized void putFile(String path, byte[] data) { files.put(path, data); }

    // ---- accounts ----------------------------------------------------------------------------------------------

    Map<String, String> userByLogin(String idAccountOrPhone) {
        for (String key : new String[]{"userId", "account", "phone"}) {
            Map<String, String> u = find("users", key, idAccountOrPhone);
            if (u != null) return u;
        }
        return null;
    }

    String issueToken(String userId) {
        String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
        rows("tokens").add(row("token", token, "userId", userId, "time", now()));
        return token;
    }

    /** The user id when the token was issued to that user and has not expired, else null. */
    String tokenUser(String userId, String token) {
        Map<String, String> r = find("tokens", "token", token);
        if (r == null || !r.get("userId").equals(userId)) return null;
        if (System.currentTimeMillis() - Long.parseLong(r.get("time")) > TOKEN_LIFE) {
            rows("tokens").remove(r);
            return null;
        }
        return userId;
    }

    /** "Sends" a new code: keeps it for the phone and prints it to the server's log. */
    void sendSmsCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        rows("smsCodes").removeIf(r -> phone.equals(r.get("phone")));
        rows("smsCodes").add(row("phone", phone, "code", code, "time", now()));
        System.out.println("[stand-in server] SMS code for " + phone + ": " + code);
    }

    /** True when the code is the phone's current one and still fresh; a matching code is used up. */
    boolean useSmsCode(String phone, String code) {
        Map<String, String> r = find("smsCodes", "phone", phone);
        if (r == null || code == null || !code.equals(r.get("code"))) return false;
        rows("smsCodes").remove(r);
        return System.currentTimeMillis() - Long.parseLong(r.get("time")) <= CODE_LIFE;
    }

    Map<String, String> newUser(String phone, String password) {
        Map<String, String> u = row("userId", next("u"), "account", phone, "phone", phone, "password", password,
                "nickName", "用户" + phone.substring(phone.length() - 4), "sex", "male", "introduce", "",
                "headPic", "files/avatars/default.png", "created", now());
        rows("users").add(u);
        rows("points").add(row("userId", u.get("userId"), "origin", "注册赠送", "score", "100", "getDate", now()));
        return u;
    }

    // ---- products, orders, purchases ---------------------------------------------------------------------------

    /** The product of that resource type (videos by proId), or null. */
    Map<String, String> product(String resourceType, String proId) {
        if (BOOK.equals(resourceType)) return find("books", "id", proId);
        if (STANDARD.equals(resourceType)) return find("standards", "id", proId);
        if (PICTURE.equals(resourceType)) return find("images", "id", proId);
        if (VIDEO.equals(resourceType)) return find("videos", "proId", proId);
        return null;
    }

    /** Name, picture, author, shelf state and current price (for the spec) of a product, or null when unknown. */
    Map<String, String> item(String resourceType, String proId, String spec) {
        Map<String, String> p = product(resourceType, proId);
        if (p == null) return null;
        switch (resourceType) {
            case BOOK:
                return row("proName", p.get("bookName"), "proUrl", p.get("bookImg"), "author", p.get("author"), "isUnder", p.get("isUnder"),
                        "proPrice", "download".equals(spec) ? p.get("bookDownPrice")
                                : "1".equals(p.get("isDiscount")) ? p.get("bookDiscountPrice") : p.get("bookPrice"));
            case STANDARD:
                return row("proName", p.get("standardName"), "proUrl", p.get("imgUrl"), "author", p.get("standardNo"),
                        "isUnder", p.get("isUnder"), "proPrice", p.get("price"));
            case PICTURE:
                return row("proName", p.get("name"), "proUrl", p.get("onlineUrl"), "author", "", "isUnder", "0", "proPrice", p.get("basePrice"));
            default:
                return row("proName", p.get("name"), "proUrl", p.get("videoPic"), "author", "", "isUnder", "0", "proPrice", p.get("proPrice"));
        }
    }

    /** The purchase check: a paid order line of that user for that product and spec (no spec: any spec). */
    boolean bought(String userId, String proId, String spec) {
        for (Map<String, String> o : all("orders", "userId", userId)) {
            if (!PAID.equals(o.get("payStatus"))) continue;
            for (Map<String, String> l : all("orderLines", "orderId", o.get("orderId"))) {
                if (l.get("proId").equals(proId) && (spec == null || spec.isEmpty() || spec.equals(l.get("type")))) return true;
            }
        }
        return false;
    }

    /** Creates an unpaid order with one line per pick (proId, resourceType, type) at current prices. */
    Map<String, String> newOrder(String userId, String payType, List<Map<String, String>> picks) {
        String orderId = next("o");
        BigDecimal sum = BigDecimal.ZERO;
        for (Map<String, String> p : picks) {
            Map<String, String> item = item(p.get("resourceType"), p.get("proId"), p.get("type"));
            if (item == null) throw new IllegalArgumentException("no such product: " + p);
            rows("orderLines").add(row("orderId", orderId, "proId", p.get("proId"), "resourceType", p.get("resourceType"),
                    "type", p.get("type") == null ? "" : p.get("type"), "proName", item.get("proName"), "proImgUrl", item.get("proUrl"),
                    "proPrice", item.get("proPrice")));
            sum = sum.add(new BigDecimal(item.get("proPrice")));
        }
        Map<String, String> order = row("orderId", orderId, "orderNumber", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + seq,
                "userId", userId, "orderDate", now(), "payType", payType, "payStatus", UNPAID, "invoiceStatus", "0",
                "priceSum", sum.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        rows("orders").add(order);
        return order;
    }

    /** Marks the order paid and grants the purchase points (one per whole yuan). */
    void markPaid(Map<String, String> order, String payType) {
        order.put("payStatus", PAID);
        order.put("payType", payType);
        order.put("payDate", now());
        int score = new BigDecimal(order.get("priceSum")).intValue();
        if (score > 0) rows("points").add(row("userId", order.get("userId"), "origin", "shopScore", "score", String.valueOf(score), "getDate", now()));
    }

    // ---- seed --------------------------------------------------------------------------------------------------

    /** Fills in the fields that follow from others: picture and file paths, content ids, names of linked records. */
    private void derive() {
        for (Map<String, String> b : rows("books")) {
            b.put("bookImg", "files/covers/" + b.get("id") + ".png");
            b.put("imgUrl", b.get("bookImg"));
            b.put("bookId", "k" + b.get("id"));
            b.put("bookClassify", BOOK);
            b.put("resourceType", BOOK);
            b.put("typeName", find("categories", "id", b.get("typeId")).get("name"));
            b.putIfAbsent("bookDiscountPrice", b.get("bookPrice"));
            b.putIfAbsent("isDiscount", "0");
            b.putIfAbsent("isUnder", "0");
        }
        for (Map<String, String> s : rows("standards")) {
            s.put("imgUrl", "files/covers/" + s.get("id") + ".png");
            s.put("standardId", "k" + s.get("id"));
            s.put("resourceType", STANDARD);
            s.putIfAbsent("isUnder", "0");
        }
        for (Map<String, String> i : rows("images")) i.put("onlineUrl", "files/images/" + i.get("id") + ".png");
        for (Map<String, String> v : rows("videos")) {
            v.put("proId", v.get("id"));
            v.put("videoPic", "files/videos/" + v.get("id") + ".png");
            v.put("onlineUrl", v.get("videoPic"));
            v.put("videoUrl", "files/videos/demo.mp4");
        }
        for (Map<String, String> e : rows("experts")) e.put("photoUrl", "files/experts/" + e.get("id") + ".png");
        for (Map<String, String> q : rows("answers")) {
            Map<String, String> e = find("experts", "id", q.get("expertId"));
            q.put("name", e.get("name"));
            q.put("iconUrl", e.get("photoUrl"));
        }
        for (Map<String, String> v : rows("viewpoints")) v.put("expertName", find("experts", "id", v.get("expertId")).get("name"));
        for (Map<String, String> a : rows("banners")) {
            a.put("imgUrl", "files/banners/" + a.get("id") + ".png");
            a.put("link", "files/pages/" + a.get("id") + ".html");
        }
        for (String table : new String[]{"topicChapters", "dissertations", "topicItems"}) {
            for (Map<String, String> r : rows(table)) {
                Map<String, String> book = find("books", "id", r.get("bookProId"));
                Map<String, String> p = book != null ? book : find("standards", "id", r.get("bookProId"));
                r.put("bookName", book != null ? book.get("bookName") : p.get("standardName"));
                r.put("bookId", book != null ? book.get("bookId") : p.get("standardId"));
            }
        }
        for (Map<String, String> l : rows("orderLines")) {
            Map<String, String> item = item(l.get("resourceType"), l.get("proId"), l.get("type"));
            l.putIfAbsent("proName", item.get("proName"));
            l.putIfAbsent("proImgUrl", item.get("proUrl"));
        }
    }

    /** Every data table as loaded and changed so far (for the server's start: it draws the pictures they name). */
    String dump() {
        return new Gson().toJson(db);
    }
}
