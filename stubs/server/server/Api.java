// Stand-in backend for the bookstore app (not the real server): the endpoints of the stand-in server, one
// table entry per path of src/main/java/com/jr/bookstore/request/*.java, each answer computed from the
// decoded request and the Store. Answers are ResponseEntity JSON: status 1 ok, 2 bad or missing token,
// 3 already bought / 4 already in the cart (adding to the cart), 0 any other refusal.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static server.Store.BOOK;
import static server.Store.PAID;
import static server.Store.STANDARD;
import static server.Store.listed;
import static server.Store.row;
import static server.Store.single;

/**
 * Maps each endpoint path to a handler that reads one decoded request and builds a JSON answer
 * from the Store's rows. The answer method finds the handler and runs it while holding the Store's
 * monitor. Any RuntimeException the handler throws becomes a status 0 refusal, and changes made
 * before the throw stay. Handlers registered through auth first resolve Req.user from userId and
 * token; those registered through on leave it null. Every success goes through done and model,
 * which wrap rows in modelArray entries. Handlers change state by putting into maps that db
 * returns and by adding to or removing from db.rows lists.
 */
final class Api {
    /**
     * One endpoint: it gets the decoded request and returns the complete answer object, success or
     * refusal.
     */
    interface Handler {
        JsonObject answer(Req r);
    }

    /** One decoded request: the JSON of its `input`, the uploaded file of a multipart call, the checked user. */
    static final class Req {
        final JsonObject in;
        /**
         * Null when the call carried no file; only the avatar upload reads it.
         */
        final byte[] upload;
        /**
         * Set by the auth wrapper before the handler runs; stays null for endpoints registered
         * with on.
         */
        String user;

        Req(JsonObject in, byte[] upload) {
            this.in = in;
            this.upload = upload;
        }

        /** The string value of a field; null when absent or empty. */
        String s(String key) {
            JsonElement e = in.get(key);
            // A JSON null counts as absent. A primitive goes through getAsString, so a number 5
            // reads as "5". An object or array yields its JSON text.
            String v = e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
            // An empty string is folded into null, so callers treat {"type":""} exactly like a
            // missing type.
            return v == null || v.isEmpty() ? null : v;
        }

        int i(String key, int otherwise) {
            JsonElement e = in.get(key);
            // A missing or non-primitive value gives the fallback. A non-numeric string makes
            // getAsInt throw NumberFormatException, which answer turns into a status 0 refusal.
            return e == null || !e.isJsonPrimitive() ? otherwise : e.getAsInt();
        }
    }

    /**
     * With HTML escaping off, the <em> marks that search puts into names are written literally
     * rather than as unicode escapes. The same instance builds the model datas and the WeChat pay
     * string.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Besides holding the data, db is the lock that answer synchronizes on.
     */
    private final Store db;
    /**
     * Filled only in the constructor; registering a path twice keeps the later handler.
     */
    private final Map<String, Handler> table = new HashMap<>();

    /** The answer for that endpoint, or null when there is no such endpoint. */
    JsonObject answer(String path, JsonObject in, byte[] upload) {
        Handler h = table.get(path);
        // An unknown path gives null, not a refusal object; the caller decides what to send back.
        if (h == null) return null;
        // Handlers check rows and then write, as addToCart checks the cart before adding. Holding
        // db's monitor keeps each check together with its write across every caller that goes
        // through an Api on the same Store.
        synchronized (db) {
            try {
                return h.answer(new Req(in, upload));
            } catch (RuntimeException e) {
                // Catches, for example, NullPointerException from a row that was not found,
                // NumberFormatException from a bad number, and Gson's IllegalStateException. The
                // exception text is appended to the message.
                return fail(0, "请求参数有误：" + e.getMessage());
            }
        }
    }

    private void on(String path, Handler h) {
        table.put(path, h);
    }

    /** An endpoint for a signed-in user: a missing, unknown or expired token, or another user's, gives status 2. */
    private void auth(String path, Handler h) {
        // The assignment inside the condition stores the user on r before h runs. A null user
        // gives status 2, and h is never called.
        table.put(path, r -> (r.user = db.tokenUser(r.s("userId"), r.s("token"))) == null ? fail(2, "登录已过期，请重新登录") : h.answer(r));
    }

    // ---- answers -----------------------------------------------------------------------------------------------

    static JsonObject fail(int status, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        // Both msg and reason carry the text; done blanks reason again for successes.
        o.addProperty("msg", msg);
        o.addProperty("reason", msg);
        return o;
    }

    private static JsonObject done(String msg, List<?> datas, int totalRow) {
        // Starts from fail(1, msg), so success and refusal share the status, msg and reason keys.
        JsonObject o = fail(1, msg);
        o.addProperty("reason", "");
        // The array must exist and be empty before model runs, so that the first model gets
        // modelCode 0.
        o.add("modelArray", new JsonArray());
        return model(o, datas, totalRow);
    }

    private static JsonObject model(JsonObject answer, List<?> datas, int totalRow) {
        JsonObject m = new JsonObject();
        // modelCode is the array size before this model is added: 0 for the first, 1 for a second.
        // getBookInfo uses this to send the book as model 0 and its related books as model 1.
        m.addProperty("modelCode", answer.getAsJsonArray("modelArray").size());
        m.addProperty("modelName", "");
        // totalRow is passed apart from datas, so a paged answer reports the full row count while
        // datas holds only one page.
        m.addProperty("totalRow", totalRow);
        m.add("datas", GSON.toJsonTree(new ArrayList<Object>(datas)));
        answer.getAsJsonArray("modelArray").add(m);
        return answer;
    }

    private static JsonObject ok(String msg) {
        // A success with no data still carries one empty model with totalRow 0.
        return done(msg, Collections.emptyList(), 0);
    }

    private static JsonObject one(Object data) {
        return done("查询成功", single(data), 1);
    }

    private static JsonObject one(Object data, String missing) {
        // Lets handlers pass a find result straight in: null becomes a status 0 refusal with the
        // given text.
        return data == null ? fail(0, missing) : one(data);
    }

    /** One page (pageIndex from 1; 0 counts as 1) of the rows, totalRow = all rows. */
    private static List<?> page(Req r, List<?> rows) {
        // pageSize defaults to 20 and pageIndex to 1; indexes below 1 count as 1. The offset is
        // (index - 1) * size, where a non-positive size counts as 1 only for this sum.
        int size = r.i("pageSize", 20), from = (Math.max(r.i("pageIndex", 1), 1) - 1) * Math.max(size, 1);
        // A pageSize of 0 or less returns every row. Otherwise both ends are clamped to the list
        // size. With 45 rows and size 20, index 3 gives subList(40, 45), five rows, and index 4
        // gives subList(45, 45), empty. The result is a subList view of rows.
        return size <= 0 ? rows : rows.subList(Math.min(from, rows.size()), Math.min(from + size, rows.size()));
    }

    private static JsonObject list(Req r, List<?> rows) {
        // totalRow is the count before paging.
        return done("查询成功", page(r, rows), rows.size());
    }

    private static Comparator<Map<String, String>> newest(String dateKey) {
        // The date field is parsed as a long, so the largest value comes first. A missing or
        // non-numeric value throws NumberFormatException, and the request ends in status 0.
        return Comparator.comparing((Map<String, String> m) -> Long.parseLong(m.get(dateKey))).reversed();
    }

    private static Map<String, Object> pick(Map<String, String> from, String... keys) {
        Map<String, Object> r = new LinkedHashMap<>();
        // Keys with a null value are left out entirely, so they are absent from the JSON rather
        // than null. LinkedHashMap keeps the order in which the keys are named.
        for (String k : keys) if (from.get(k) != null) r.put(k, from.get(k));
        return r;
    }

    private static boolean contains(String text, String keyword) {
        // A case-insensitive substring test; a null text never matches. Callers check that keyword
        // is non-null before calling.
        return text != null && text.toLowerCase().contains(keyword.toLowerCase());
    }

    // ---- catalogue helpers -------------------------------------------------------------------------------------

    private List<Map<String, String>> books(Predicate<Map<String, String>> filter) {
        // Keeps only rows whose isUnder is exactly "0", so a row without that field is left out
        // too. Results are sorted newest publishDate first.
        return db.rows("books").stream().filter(b -> "0".equals(b.get("isUnder")) && filter.test(b))
                .sorted(newest("publishDate")).collect(Collectors.toList());
    }

    /** True when category id is the ancestor or itself (walks parent_id up to the root). */
    private boolean under(String id, String ancestor) {
        // Starts at the category itself and follows parent_id lookups until a lookup finds no
        // category. For A (parent 0) and B (parent A), under(B, A) checks B, then A, and returns
        // true. A null ancestor never matches.
        for (Map<String, String> c = db.find("categories", "id", id); c != null; c = db.find("categories", "id", c.get("parent_id"))) {
            if (c.get("id").equals(ancestor)) return true;
        }
        return false;
    }

    /** A standard in the shape of a Book row (search and recommendation lists hold both). */
    private static Map<String, String> asBook(Map<String, String> s) {
        // The standard number and issuing body are joined with an ideographic space as the
        // introduction. Price fills both price fields with isDiscount "0", and issuanceDate is put
        // under publishDate so that newest can sort mixed lists.
        return row("id", s.get("id"), "bookId", s.get("standardId"), "bookName", s.get("standardName"), "author", s.get("draftPerson"),
                "bookImg", s.get("imgUrl"), "bookIntroduction", s.get("standardNo") + "　" + s.get("issuanceDep"), "bookPrice", s.get("price"),
                "bookDiscountPrice", s.get("price"), "isDiscount", "0", "bookClassify", STANDARD, "resourceType", STANDARD,
                "publishDate", s.get("issuanceDate"), "publishingHouse", s.get("publisher"), "pageCount", s.get("pageCount"));
    }

    private List<Map<String, String>> highlyRecommended() {
        // Copied into a new ArrayList so the standards can be appended to it.
        List<Map<String, String>> rows = new ArrayList<>(books(b -> "1".equals(b.get("isHighly"))));
        for (Map<String, String> s : db.all("standards", "isHighly", "1")) rows.add(asBook(s));
        // Sorted again because the appended standards are not ordered with the books.
        rows.sort(newest("publishDate"));
        return rows;
    }

    private List<Map<String, String>> hot() {
        Map<String, Integer> sold = new HashMap<>();
        for (Map<String, String> o : db.all("orders", "payStatus", PAID)) {
            // Each line of a paid order counts 1 for its proId, so the count is lines, not
            // quantities. Lines for standards are counted too, but only book rows are ranked
            // below.
            for (Map<String, String> l : db.all("orderLines", "orderId", o.get("orderId"))) sold.merge(l.get("proId"), 1, Integer::sum);
        }
        List<Map<String, String>> rows = books(b -> true);
        // List.sort is stable, so books with equal counts keep the newest-first order that books()
        // gave them.
        rows.sort(Comparator.comparing((Map<String, String> b) -> sold.getOrDefault(b.get("id"), 0)).reversed());
        return rows;
    }

    private List<Map<String, String>> search(String keyword) {
        List<Map<String, String>> rows = new ArrayList<>();
        // A missing keyword gives no hits instead of matching everything.
        if (keyword == null) return rows;
        String em = "<em>" + keyword + "</em>";
        for (Map<String, String> b : books(b -> true)) {
            if (!contains(b.get("bookName"), keyword) && !contains(b.get("author"), keyword) && !contains(b.get("bookIntroduction"), keyword)
                    && !contains(b.get("isbn"), keyword)) continue;
            // The hit is a copy, so the <em> marks go into the answer row and not into the map
            // books() returned.
            Map<String, String> hit = new LinkedHashMap<>(b);
            hit.put("bookName", b.get("bookName").replace(keyword, em));
            // Adds a content key that the client shows as the highlighted snippet.
            hit.put("content", b.get("bookIntroduction").replace(keyword, em));
            rows.add(hit);
        }
        // Standards are appended after all book hits, in table order, with no isUnder filter.
        for (Map<String, String> s : db.rows("standards")) {
            if (!contains(s.get("standardName"), keyword) && !contains(s.get("standardNo"), keyword)) continue;
            Map<String, String> hit = asBook(s);
            hit.put("bookName", s.get("standardName").replace(keyword, em));
            // Highlighting is done on asBook's introduction, which is the standard number plus the
            // issuing body.
            hit.put("content", hit.get("bookIntroduction").replace(keyword, em));
            rows.add(hit);
        }
        return rows;
    }

    /** The table of contents of a book or standard (its content id), flat in reading order. */
    private List<Map<String, String>> contents(String contentId) {
        return db.all("chapters", "contentId", contentId);
    }

    /** The trial part of a table of contents: the first leaf chapter and the entries above it. */
    private List<Map<String, String>> trial(List<Map<String, String>> toc) {
        Set<String> keep = new HashSet<>();
        for (Map<String, String> e : toc) {
            // Skips any entry that some chapter names as its pid; the first entry without children
            // is the first leaf.
            if (db.find("chapters", "pid", e.get("id")) != null) continue;
            // Walks from that leaf up through pid lookups and keeps every id passed.
            for (Map<String, String> c = e; c != null; c = db.find("chapters", "id", c.get("pid"))) keep.add(c.get("id"));
            // Only the first leaf is used. For a toc [1, 2 (pid 1), 3 (pid 2), 4 (pid 1)], entry 3
            // is the first leaf, so 3, 2 and 1 are kept.
            break;
        }
        // Filtering the toc keeps reading order and drops any ancestor found outside this toc. An
        // empty toc gives an empty list.
        return toc.stream().filter(e -> keep.contains(e.get("id"))).collect(Collectors.toList());
    }

    private static List<Map<String, Object>> tocRows(List<Map<String, String>> toc) {
        // Only id, pid and title are sent; chapter text never goes out with a table of contents.
        return toc.stream().map(e -> pick(e, "id", "pid", "title")).collect(Collectors.toList());
    }

    private Map<String, Object> expert(Map<String, String> e) {
        Map<String, Object> r = pick(e, "id", "name", "photoUrl", "introduce");
        List<Map<String, String>> relate = new ArrayList<>();
        // relate is a comma-separated list of book ids. A book id that is not found makes get
        // throw on null, so the whole request ends in status 0.
        for (String id : e.get("relate").split(",")) relate.add(row("relateId", id, "relateName", db.find("books", "id", id).get("bookName")));
        r.put("relate", relate);
        return r;
    }

    /** True when the special topic lists the product among its "books" or "standards". */
    private boolean inTopic(String topicId, String kind, String proId) {
        Map<String, String> t = db.find("topics", "id", topicId);
        // An unknown topic id gives false.
        return t != null && listed(t.get(kind), proId);
    }

    private List<Map<String, String>> ofTopic(String table, Req r) {
        // r.s is read again for each row; a row is kept when its topics field lists the requested
        // specialTypeId.
        return db.rows(table).stream().filter(x -> listed(x.get("topics"), r.s("specialTypeId"))).collect(Collectors.toList());
    }

    private Map<String, Object> text(String id) {
        // An id that is not in texts passes null to pick, which throws, and the request ends in
        // status 0.
        return pick(db.find("texts", "id", id), "id", "content");
    }

    private Map<String, Object> release(Map<String, String> release) {
        // Keeps a null release null, so the caller's one(..., missing) reports it as missing.
        return release == null ? null : pick(release, "id", "name", "version", "filePath");
    }

    // ---- account helpers ---------------------------------------------------------------------------------------

    private Map<String, Object> profile(Map<String, String> u, String token) {
        // The password is never picked into the profile.
        Map<String, Object> r = pick(u, "userId", "nickName", "sex", "introduce", "headPic");
        r.put("defaultAccount", u.get("account"));
        // getUserInfo echoes the request's token back; register passes null, so no token is sent
        // at registration.
        if (token != null) r.put("token", token);
        return r;
    }

    private static boolean phoneOk(String phone) {
        // matches tests the whole string: exactly eleven digits, the first being 1.
        return phone != null && phone.matches("1\\d{10}");
    }

    // ---- cart and orders ---------------------------------------------------------------------------------------

    private JsonObject addToCart(String user, String proId, String resourceType, String spec) {
        Map<String, String> item = db.item(resourceType, proId, spec);
        // The checks run in order: the item exists, is not off the shelf (isUnder "1"), is not
        // already bought (status 3), and is not already in the cart (status 4).
        if (item == null) return fail(0, "商品不存在");
        if ("1".equals(item.get("isUnder"))) return fail(0, "商品已下架");
        if (db.bought(user, proId, spec)) return fail(3, "您已购买过该商品，可在书架中查看");
        for (Map<String, String> c : db.all("carts", "userId", user)) {
            // A null spec is stored as "", so it is compared as "". The same proId in another spec
            // or resource type is a separate cart entry.
            if (proId.equals(c.get("proId")) && resourceType.equals(c.get("resourceType")) && (spec == null ? "" : spec).equals(c.get("type"))) {
                return fail(4, "该商品已在购物车中");
            }
        }
        db.rows("carts").add(row("id", db.next("ct"), "userId", user, "proId", proId, "resourceType", resourceType,
                "type", spec == null ? "" : spec, "date", Store.now()));
        return ok("已加入购物车");
    }

    private Map<String, String> order(Req r, String key) {
        Map<String, String> o = db.find("orders", key, r.s(key));
        // Another user's order answers exactly as a missing one.
        return o != null && o.get("userId").equals(r.user) ? o : null;
    }

    /** The rows of one order: one per line, carrying the order's fields, its line count and the shelf state. */
    private List<Map<String, String>> orderRows(Map<String, String> o) {
        // proCount carries the number of lines, so every row tells how many products the order
        // has. An order with no lines gives an empty list.
        List<Map<String, String>> lines = db.all("orderLines", "orderId", o.get("orderId")), rows = new ArrayList<>();
        for (Map<String, String> l : lines) {
            Map<String, String> item = db.item(l.get("resourceType"), l.get("proId"), l.get("type"));
            Map<String, String> r = row("orderId", o.get("orderId"), "orderNumber", o.get("orderNumber"), "orderDate", o.get("orderDate"),
                    "payStatus", o.get("payStatus"), "invoiceStatus", o.get("invoiceStatus"), "priceSum", o.get("priceSum"),
                    "proCount", String.valueOf(lines.size()), "isUnder", item == null ? "1" : item.get("isUnder"));
            for (String k : new String[]{"proId", "proName", "proPrice", "proImgUrl", "type", "resourceType"}) r.put(k, l.get(k));
            rows.add(r);
        }
        return rows;
    }

    private List<Map<String, String>> ordersOf(String user) {
        List<Map<String, String>> orders = db.all("orders", "userId", user);
        // Reversing before the stable sort makes orders with the same orderDate come out in the
        // reverse of db.all's order.
        Collections.reverse(orders);
        orders.sort(newest("orderDate"));
        return orders;
    }

    private JsonObject createOrder(Req r) {
        JsonElement ids = r.in.get("carIds");
        // carIds must be a non-empty array of objects that each hold an id.
        if (ids == null || !ids.isJsonArray() || ids.getAsJsonArray().size() == 0) return fail(0, "请选择要结算的商品");
        List<Map<String, String>> picks = new ArrayList<>();
        BigDecimal sum = BigDecimal.ZERO;
        // Every cart row is checked before anything is written, so one bad id refuses the whole
        // order and leaves the cart unchanged.
        for (JsonElement e : ids.getAsJsonArray()) {
            JsonElement id = e.isJsonObject() ? e.getAsJsonObject().get("id") : null;
            Map<String, String> c = id == null ? null : db.find("carts", "id", id.getAsString());
            if (c == null || !c.get("userId").equals(r.user)) return fail(0, "购物车中没有该商品，请刷新");
            Map<String, String> item = db.item(c.get("resourceType"), c.get("proId"), c.get("type"));
            if (item == null || "1".equals(item.get("isUnder"))) return fail(0, "商品已下架：" + (item == null ? c.get("proId") : item.get("proName")));
            picks.add(c);
            // BigDecimal keeps cent sums exact: 9.90 + 19.90 is exactly 29.80.
            sum = sum.add(new BigDecimal(item.get("proPrice")));
        }
        // A client total may differ by at most 0.01. Against 29.80, a total of 29.79 passes and
        // 29.78 is refused. A non-numeric total throws and ends in status 0.
        if (r.s("priceSum") != null && new BigDecimal(r.s("priceSum")).subtract(sum).abs().compareTo(new BigDecimal("0.01")) > 0) {
            return fail(0, "商品价格已变化，请重新结算");
        }
        // The pay type defaults to Alipay and is trimmed.
        Map<String, String> o = db.newOrder(r.user, r.s("payType") == null ? "Alipay" : r.s("payType").trim(), picks);
        if ("1".equals(r.s("invoiceStatus"))) {
            o.put("invoiceStatus", "1");
            o.putAll(row("invoiceType", r.s("invoiceType"), "companyName", r.s("companyName"), "taxNumber", r.s("taxNumber"),
                    "phone", r.s("phone"), "address", r.s("address")));
        }
        // The cart rows are removed only after the order exists.
        db.rows("carts").removeAll(picks);
        // The answer holds the orderId, orderNumber and priceSum keys of the map newOrder
        // returned.
        return one(pick(o, "orderId", "orderNumber", "priceSum"));
    }

    private JsonObject makeInvoice(Req r) {
        Map<String, String> o = order(r, "orderNumber");
        if (o == null) return fail(0, "订单不存在");
        // Only a paid order can get an invoice.
        if (!PAID.equals(o.get("payStatus"))) return fail(0, "订单未支付，不能申请发票");
        // The status must be exactly "0", so an order without the field is refused too.
        if (!"0".equals(o.get("invoiceStatus"))) return fail(0, "该订单已申请过发票");
        if (r.s("invoiceType") == null || r.s("phone") == null || r.s("address") == null) return fail(0, "请填写完整的发票信息");
        // Type "1" also needs the company name and tax number.
        if ("1".equals(r.s("invoiceType")) && (r.s("companyName") == null || r.s("taxNumber") == null)) return fail(0, "请填写单位名称和税号");
        o.put("invoiceStatus", "1");
        o.putAll(row("invoiceType", r.s("invoiceType"), "companyName", r.s("companyName"), "taxNumber", r.s("taxNumber"),
                "phone", r.s("phone"), "address", r.s("address")));
        return ok("发票申请已提交");
    }

    private JsonObject payInfo(Req r, boolean wechat) {
        Map<String, String> o = order(r, "orderNumber");
        if (o == null) return fail(0, "订单不存在");
        // Only unpaid orders get pay data.
        if (PAID.equals(o.get("payStatus"))) return fail(0, "订单已支付");
        // The timestamp is in seconds. The subject is the first line's product name, so an order
        // without lines throws here and ends in status 0.
        String stamp = String.valueOf(System.currentTimeMillis() / 1000), subject = orderRows(o).get(0).get("proName");
        // WeChat gets a JSON string and Alipay a query string. The WeChat sign is the upper-case
        // hex of String.hashCode over orderNumber plus timestamp; the Alipay sign also takes in
        // priceSum.
        String info = wechat
                ? GSON.toJson(row("appid", db.find("apps", "type", "wechat_yywz_app").get("appId"), "partnerid", "1900000109",
                "prepayid", "wx" + o.get("orderNumber"), "package", "Sign=WXPay", "noncestr", Long.toHexString(System.nanoTime()),
                "timestamp", stamp, "sign", Integer.toHexString((o.get("orderNumber") + stamp).hashCode()).toUpperCase()))
                : "out_trade_no=" + o.get("orderNumber") + "&total_amount=" + o.get("priceSum") + "&subject=" + subject
                + "&timestamp=" + stamp + "&sign=" + Integer.toHexString((o.get("orderNumber") + o.get("priceSum") + stamp).hashCode());
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("payInfo", info);
        // The pay string goes out as the payInfo field of a single row.
        return one(answer);
    }

    private JsonObject payOrder(Req r) {
        Map<String, String> o = order(r, "orderId");
        if (o == null) return fail(0, "订单不存在");
        // A second call on a paid order answers status 1 and changes nothing.
        if (PAID.equals(o.get("payStatus"))) return done("订单已支付", single(pick(o, "orderId", "payStatus")), 1);
        // The client must report payStatus "success".
        if (!"success".equals(r.s("payStatus"))) return fail(0, "支付未完成");
        // Any line whose item is off the shelf or gone blocks payment.
        for (Map<String, String> row : orderRows(o)) if ("1".equals(row.get("isUnder"))) return fail(0, "订单中有已下架的商品");
        db.markPaid(o, r.s("payType") == null ? o.get("payType") : r.s("payType").trim());
        // The answer is picked from o after markPaid has run.
        return done("支付成功", single(pick(o, "orderId", "orderNumber", "payStatus")), 1);
    }

    /** The user's shelf: one row per bought book or standard and spec, newest purchase first. */
    private List<Map<String, String>> shelf(String user) {
        List<Map<String, String>> rows = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Goes through the user's orders newest first and skips unpaid ones, so a product's row
        // comes from its newest paid purchase.
        for (Map<String, String> o : ordersOf(user)) {
            if (!PAID.equals(o.get("payStatus"))) continue;
            for (Map<String, String> l : db.all("orderLines", "orderId", o.get("orderId"))) {
                Map<String, String> p = db.product(l.get("resourceType"), l.get("proId"));
                boolean book = BOOK.equals(l.get("resourceType"));
                // Short-circuiting means seen only records lines that pass the first two checks. A
                // product bought twice in the same spec shows once; other specs get their own
                // rows.
                if (p == null || !book && !STANDARD.equals(l.get("resourceType")) || !seen.add(l.get("proId") + "/" + l.get("type"))) continue;
                // Book rows and standard rows are mapped onto the same keys, and a standard gives
                // its number as introduction.
                rows.add(row("id", l.get("proId"), "bookProId", l.get("proId"), "bookId", p.get(book ? "bookId" : "standardId"),
                        "bookName", p.get(book ? "bookName" : "standardName"), "author", p.get(book ? "author" : "draftPerson"),
                        "imgUrl", p.get(book ? "bookImg" : "imgUrl"), "introduction", book ? p.get("bookIntroduction") : p.get("standardNo"),
                        "type", l.get("type"), "price", l.get("proPrice"), "resourceType", l.get("resourceType")));
            }
        }
        return rows;
    }

    private Map<String, String> favouriteRow(Map<String, String> f) {
        // The resource id and type are always sent, even when the product is gone.
        Map<String, String> r = row("resourceId", f.get("resourceId"), "resourceTypeId", f.get("resourceTypeId"));
        Map<String, String> p = db.product(f.get("resourceTypeId"), f.get("resourceId"));
        if (p == null) return r;
        // Any type other than BOOK is read with the standard field names.
        if (BOOK.equals(f.get("resourceTypeId"))) {
            r.putAll(row("displayPic", p.get("bookImg"), "title", p.get("bookName"), "author", p.get("author"), "descript", p.get("bookIntroduction")));
        } else {
            r.putAll(row("displayPic", p.get("imgUrl"), "title", p.get("standardName"), "standardNo", p.get("standardNo"),
                    "issuanceDep", p.get("issuanceDep"), "pageCount", p.get("pageCount")));
        }
        return r;
    }

    private Map<String, String> favourite(Req r) {
        // Matches on resourceId alone and returns the first favourite found.
        for (Map<String, String> f : db.all("favourites", "userId", r.user)) if (f.get("resourceId").equals(r.s("resourceId"))) return f;
        return null;
    }

    private static Map<String, Object> status(boolean yes) {
        Map<String, Object> r = new LinkedHashMap<>();
        // A map rather than a number, so handlers can add userId, token or info beside the status.
        r.put("status", yes ? 1 : 0);
        return r;
    }

    // ---- the table ---------------------------------------------------------------------------------------------

    Api(Store store) {
        // Every endpoint below is a lambda that reads db and r only when a request arrives.
        db = store;

        // BookRequest
        on("book/getBookList", r -> list(r, books(b -> (r.s("isDiscount") == null || "1".equals(b.get("isDiscount")))
                && (r.s("isRecommend") == null || "1".equals(b.get("isRecommend")))
                && (r.s("isPeriodical") == null && r.s("newBook") == null || "1".equals(b.get("isNew")))
                && (r.s("typeId") == null || under(b.get("typeId"), r.s("typeId")) || under(b.get("cnTypeId"), r.s("typeId")))
                && (r.s("cnBookTypeId") == null || under(b.get("cnTypeId"), r.s("cnBookTypeId")))
                && (r.s("specialTypeId") == null || inTopic(r.s("specialTypeId"), "books", b.get("id"))))));
        // totalRow counts all hits while datas holds one page.
        on("book/searchBook", r -> list(r, search(r.s("keyword"))));
        on("book/getBookInfo", r -> {
            Map<String, String> book = db.find("books", "id", r.s("proId"));
            if (book == null) return fail(0, "图书不存在");
            // Related books are the other shelf books with the same typeId.
            List<Map<String, String>> related = books(b -> b != book && b.get("typeId").equals(book.get("typeId")));
            return model(one(book), page(r, related), related.size());
        });
        // Public: the full table of contents, with titles only.
        on("book/getBookChapter", r -> list(r, tocRows(contents(r.s("bookId")))));
        auth("book/getReadBookChapter", r -> {
            List<Map<String, String>> toc = contents(r.s("bookId"));
            // A buyer of this proId and type gets the full table of contents; anyone else gets the
            // trial part from trial().
            return list(r, tocRows(db.bought(r.user, r.s("proId"), r.s("type")) ? toc : trial(toc)));
        });
        on("book/getBookType", r -> {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> c : db.rows("categories")) {
                // Skips the category itself and anything outside its subtree. With no id given,
                // nothing is under null, so the list is empty.
                if (c.get("id").equals(r.s("id")) || !under(c.get("id"), r.s("id"))) continue;
                // Direct children are sent with parent_id "0", so the client treats them as top
                // level.
                rows.add(row("id", c.get("id"), "name", c.get("name"), "parent_id", c.get("parent_id").equals(r.s("id")) ? "0" : c.get("parent_id")));
            }
            return done("查询成功", rows, rows.size());
        });
        on("book/getBookTypeTitle", r -> {
            // Top-level categories are those whose parent_id is "0"; this list is not paged.
            List<Map<String, String>> roots = db.all("categories", "parent_id", "0");
            return done("查询成功", roots, roots.size());
        });
        on("book/getBookContent", r -> {
            Map<String, String> c = db.find("chapters", "id", r.s("chapterId"));
            if (c == null) return fail(0, "章节不存在");
            // A chapter with children is a heading and answers with empty content.
            if (db.find("chapters", "pid", c.get("id")) != null) return one(row("id", c.get("id"), "title", c.get("title"), "content", ""));
            // The chapter's contentId is looked up first as a bookId, then as a standardId; if
            // neither is found, p is null and the request ends in status 0.
            Map<String, String> book = db.find("books", "bookId", c.get("contentId")), p = book != null ? book : db.find("standards", "standardId", c.get("contentId"));
            return one(row("id", c.get("id"), "title", c.get("title"), "content", c.get("content"), "bookProId", p.get("id"),
                    "bookName", p.get(book != null ? "bookName" : "standardName"), "author", p.get(book != null ? "author" : "draftPerson"),
                    "classify", book != null ? BOOK : STANDARD));
        });
        on("ewsidcIndex/highlyRecommends", r -> list(r, highlyRecommended()));
        on("ewsidcIndex/hotRecommends", r -> list(r, hot()));
        on("specialbook/getStandardDetail", r -> {
            Map<String, String> s = db.find("standards", "id", r.s("proId"));
            if (s == null) return fail(0, "标准不存在");
            // Related means every other standard, paged.
            List<Map<String, String>> related = db.rows("standards").stream().filter(x -> x != s).collect(Collectors.toList());
            return model(one(s), page(r, related), related.size());
        });

        // ImageAndVideoRequest
        on("ewsidcPicture/searchPicture", r -> list(r, db.rows("images").stream().filter(i -> r.s("keyword") == null
                || contains(i.get("name"), r.s("keyword")) || contains(i.get("keyword"), r.s("keyword")) || contains(i.get("introduce"), r.s("keyword")))
                .sorted(Comparator.comparing((Map<String, String> i) -> i.get("createDate")).reversed()).collect(Collectors.toList())));
        on("ewsidcPicture/getPictureInfo", r -> one(db.find("images", "id", r.s("id")), "图片不存在"));
        on("ewsidcPicture/searchVideo", r -> list(r, db.rows("videos").stream().filter(v -> r.s("keyword") == null
                || contains(v.get("name"), r.s("keyword")) || contains(v.get("descrip"), r.s("keyword")) || contains(v.get("code"), r.s("keyword")))
                .sorted(newest("createDate")).collect(Collectors.toList())));
        // The id is tried first as the video id and then as its proId.
        on("ewsidcPicture/getVideoInfo", r -> one(db.find("videos", "id", r.s("id")) != null ? db.find("videos", "id", r.s("id"))
                : db.find("videos", "proId", r.s("id")), "视频不存在"));
        // Shares addToCart, and with it the refusals of status 3 and 4.
        auth("ewsidcPicture/insertPicCar", r -> addToCart(r.user, r.s("proId"), r.s("resourceType"), r.s("resourceTypeSpec")));

        // InformationRequest
        on("message/getMessageList", r -> list(r, db.all("information", "programa", r.s("programa")).stream()
                .sorted(newest("createDate")).collect(Collectors.toList())));
        on("message/getMessageDetail", r -> one(db.find("information", "id", r.s("id")), "资讯不存在"));

        // OtherRequest
        on("ewsidcIndex/getIndexFlowPic", r -> done("查询成功", db.rows("banners"), db.rows("banners").size()));
        on("common/registerAgreement", r -> one(text("agreement")));
        on("user/getCustomerInfo", r -> one(text("servicePhone")));
        on("version/getVersionInfo", r -> one(release(db.find("releases", "type", r.s("type"))), "没有该平台的版本信息"));
        on("version/isVersionUpdate", r -> one(release(db.find("releases", "id", r.s("id"))), "版本不存在"));
        on("otherlogin/getAppSecret", r -> {
            // Without a type, the first app row is used; an empty apps table throws and ends in
            // status 0.
            Map<String, String> app = r.s("type") == null ? db.rows("apps").get(0) : db.find("apps", "type", r.s("type"));
            // Only the appSecret field is sent.
            return one(app == null ? null : pick(app, "appSecret"), "没有该应用的密钥");
        });
        on("specialbook/getThieseDetail", r -> one(db.find("dissertations", "id", r.s("thesisId")), "论文不存在"));
        on("specialbook/getItemDetail", r -> one(db.find("topicItems", "id", r.s("itemId")), "条目不存在"));
        on("specialbook/getSectionDetail", r -> one(db.find("topicChapters", "id", r.s("sectionId")), "章节不存在"));
        auth("user/insertInvoice", this::makeInvoice);
        on("common/invoiceRule", r -> one(text("invoiceRule")));

        // PersonalRequest
        on("common/login", r -> {
            Map<String, String> u = db.userByLogin(r.s("account"));
            // The stored password is compared with pwd as plain text; a missing pwd never matches.
            if (u == null || !u.get("password").equals(r.s("pwd"))) return fail(0, "账号或密码错误");
            // Each login gets a new token from issueToken.
            return one(row("userId", u.get("userId"), "token", db.issueToken(u.get("userId"))));
        });
        on("common/getSmsCode", r -> {
            if (!phoneOk(r.s("phoneNumber"))) return fail(0, "手机号格式不正确");
            db.sendSmsCode(r.s("phoneNumber"));
            return ok("验证码已发送");
        });
        on("common/register", r -> {
            // The checks run in order: phone and password given, phone not yet registered, then
            // the SMS code.
            if (!phoneOk(r.s("phoneNumber")) || r.s("password") == null) return fail(0, "请填写手机号和密码");
            if (db.find("users", "phone", r.s("phoneNumber")) != null) return fail(0, "该手机号已注册");
            if (!db.useSmsCode(r.s("phoneNumber"), r.s("smsCheckCode"))) return fail(0, "验证码错误或已过期");
            Map<String, Object> p = profile(db.newUser(r.s("phoneNumber"), r.s("password")), null);
            return done("注册成功", single(p), 1);
        });
        on("common/registerOrganization", r -> {
            if (r.s("companyName") == null || r.s("userName") == null) return fail(0, "请填写单位名称和联系人");
            if (!phoneOk(r.s("phoneNumber"))) return fail(0, "手机号格式不正确");
            // The email must have one @ and a dot after it, with no spaces.
            if (r.s("email") == null || !r.s("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail(0, "邮箱格式不正确");
            db.rows("orgApplications").add(row("id", db.next("org"), "companyName", r.s("companyName"), "userName", r.s("userName"),
                    "phoneNumber", r.s("phoneNumber"), "email", r.s("email"), "remark", r.s("remark"), "ip", r.s("ip"),
                    "state", "pending", "date", Store.now()));
            return ok("申请已提交，我们会尽快与您联系");
        });
        on("common/forgetPwd", r -> {
            Map<String, String> u = db.find("users", "phone", r.s("phoneNumber"));
            if (u == null) return fail(0, "该手机号未注册");
            if (!db.useSmsCode(r.s("phoneNumber"), r.s("smsCheckCode"))) return fail(0, "验证码错误或已过期");
            // Any earlier grant for this user is replaced by one stamped now.
            db.rows("resetGrants").removeIf(g -> g.get("userId").equals(u.get("userId")));
            db.rows("resetGrants").add(row("userId", u.get("userId"), "time", Store.now()));
            // The userId is sent back for changeForgetPwd to use.
            return one(row("userId", u.get("userId")));
        });
        on("common/changeForgetPwd", r -> {
            Map<String, String> g = db.find("resetGrants", "userId", r.s("userId"));
            // A grant is valid for ten minutes (600000 ms). Its stored time is compared with
            // System.currentTimeMillis, so both are taken as milliseconds.
            if (g == null || System.currentTimeMillis() - Long.parseLong(g.get("time")) > 10 * 60 * 1000) return fail(0, "请先验证手机号");
            if (r.s("newPwd") == null) return fail(0, "请输入新密码");
            // The grant is removed once used, so it resets the password only once. A missing
            // newPwd refuses without using it up.
            db.rows("resetGrants").remove(g);
            db.find("users", "userId", r.s("userId")).put("password", r.s("newPwd"));
            return ok("密码已重置");
        });
        auth("userInfo/getUserInfo", r -> one(profile(db.find("users", "userId", r.user), r.s("token"))));
        auth("common/editPerinfo", r -> {
            Map<String, String> u = db.find("users", "userId", r.user);
            // Only keys present in the input change; a key that is present but null or empty is
            // stored as "".
            for (String k : new String[]{"nickName", "sex", "introduce"}) if (r.in.has(k)) u.put(k, r.s(k) == null ? "" : r.s(k));
            return ok("修改成功");
        });
        auth("pic/headUpload", r -> {
            if (r.upload == null || r.upload.length == 0) return fail(0, "没有收到头像图片");
            // The file name is built from the user id, a db.next value and extName, which defaults
            // to jpg.
            String path = "files/avatars/" + r.user + "-" + db.next("") + "." + (r.s("extName") == null ? "jpg" : r.s("extName"));
            db.putFile(path, r.upload);
            db.find("users", "userId", r.user).put("headPic", path);
            return done("上传成功", single(row("userId", r.user, "headPic", path)), 1);
        });
        auth("common/changePwd", r -> {
            Map<String, String> u = db.find("users", "userId", r.user);
            // The old password must match the stored one before anything is changed.
            if (!u.get("password").equals(r.s("oldPwd"))) return fail(0, "原密码错误");
            if (r.s("newPwd") == null) return fail(0, "请输入新密码");
            u.put("password", r.s("newPwd"));
            return ok("密码修改成功");
        });
        on("otherlogin/accountLogin", r -> {
            Map<String, String> found = null;
            // When several bindings match, the last one found wins.
            for (Map<String, String> b : db.all("thirdBindings", "type", r.s("type"))) if (b.get("openid").equals(r.s("openid"))) found = b;
            Map<String, Object> answer = status(found != null);
            if (found != null) {
                answer.put("userId", found.get("userId"));
                answer.put("token", db.issueToken(found.get("userId")));
            }
            // The outer status is always 1; whether the account is bound is told by the status
            // inside the row. A token is issued only when a binding exists.
            return done(found != null ? "登录成功" : "该账号尚未绑定手机号", single(answer), 1);
        });
        on("otherlogin/accountBindSave", r -> {
            if (r.s("type") == null || r.s("openid") == null) return fail(0, "缺少第三方账号信息");
            if (!phoneOk(r.s("phoneNumber")) || r.s("password") == null) return fail(0, "请填写手机号和密码");
            Map<String, String> u = db.find("users", "phone", r.s("phoneNumber"));
            // An existing account must be proved with its password; an unknown phone creates a new
            // user.
            if (u != null && !u.get("password").equals(r.s("password"))) return fail(0, "该手机号已注册，密码不正确");
            if (!db.useSmsCode(r.s("phoneNumber"), r.s("smsCheckCode"))) return fail(0, "验证码错误或已过期");
            String userId = (u != null ? u : db.newUser(r.s("phoneNumber"), r.s("password"))).get("userId");
            // Removes this type's earlier bindings of the same openid or the same user, so each
            // type pairs one openid with one user. No token is issued here.
            db.rows("thirdBindings").removeIf(b -> b.get("type").equals(r.s("type")) && (b.get("openid").equals(r.s("openid")) || b.get("userId").equals(userId)));
            db.rows("thirdBindings").add(row("type", r.s("type"), "openid", r.s("openid"), "userId", userId, "accessToken", r.s("accessToken")));
            Map<String, Object> answer = status(true);
            answer.put("userId", userId);
            return done("绑定成功", single(answer), 1);
        });
        auth("user/getUserAccount", r -> {
            // Each score is parsed as an int; a non-numeric score ends the request in status 0.
            int sum = db.all("points", "userId", r.user).stream().mapToInt(p -> Integer.parseInt(p.get("score"))).sum();
            return one(row("userId", r.user, "scoreSum", String.valueOf(sum)));
        });
        auth("userInfo/getScoreDetialList", r -> list(r, db.all("points", "userId", r.user).stream().sorted(newest("getDate"))
                .map(p -> pick(p, "origin", "score", "getDate")).collect(Collectors.toList())));

        // PersonalResourceRequest
        auth("operation/getCollectionStatus", r -> one(status(favourite(r) != null)));
        auth("operation/collection", r -> {
            Map<String, String> f = favourite(r);
            // Acts as a toggle: an existing favourite with this resourceId is removed.
            if (f != null) {
                db.rows("favourites").remove(f);
                return ok("已取消收藏");
            }
            // A new favourite is stored only when its product exists.
            if (db.product(r.s("resourceTypeId"), r.s("resourceId")) == null) return fail(0, "收藏的内容不存在");
            db.rows("favourites").add(row("userId", r.user, "resourceId", r.s("resourceId"), "resourceTypeId", r.s("resourceTypeId"), "date", Store.now()));
            return ok("收藏成功");
        });
        auth("mybook/getUserCarList", r -> {
            List<Map<String, String>> rows = new ArrayList<>();
            List<Map<String, String>> cart = db.all("carts", "userId", r.user);
            // Reversed, so the list runs in the reverse of the order db.all returns.
            Collections.reverse(cart);
            for (Map<String, String> c : cart) {
                Map<String, String> row = db.item(c.get("resourceType"), c.get("proId"), c.get("type"));
                // Items that can no longer be found are skipped.
                if (row == null) continue;
                // Java keeps variable and method names apart, so row(...) here still calls
                // Store.row despite the local variable named row.
                row.putAll(row("id", c.get("id"), "proId", c.get("proId"), "resourceType", c.get("resourceType"), "type", c.get("type")));
                rows.add(row);
            }
            return list(r, rows);
        });
        auth("user/delUserCar", r -> {
            Set<String> ids = new HashSet<>();
            JsonElement carIds = r.in.get("carIds");
            // Only array entries that are objects with an id are taken; anything else is ignored.
            if (carIds != null && carIds.isJsonArray()) for (JsonElement e : carIds.getAsJsonArray()) {
                if (e.isJsonObject() && e.getAsJsonObject().has("id")) ids.add(e.getAsJsonObject().get("id").getAsString());
            }
            // Only this user's cart rows are removed; if none match, the answer is status 0.
            return db.rows("carts").removeIf(c -> c.get("userId").equals(r.user) && ids.contains(c.get("id"))) ? ok("删除成功") : fail(0, "购物车中没有这些商品");
        });
        auth("user/insertUserCar", r -> addToCart(r.user, r.s("proId"), r.s("resourceType"), r.s("resourceTypeSpec")));
        auth("user/insertOrder", this::createOrder);
        auth("user/getPayInfo", r -> payInfo(r, false));
        auth("user/getPayWXyywz", r -> payInfo(r, true));
        auth("mybook/getUserOrder", r -> {
            List<Map<String, String>> rows = new ArrayList<>();
            // There is one row per order line, so paging can split one order across two pages.
            for (Map<String, String> o : ordersOf(r.user)) rows.addAll(orderRows(o));
            return list(r, rows);
        });
        auth("user/orderDetail", r -> {
            Map<String, String> o = order(r, "orderId");
            // orderRows is built twice, once for the rows and once for the count.
            return o == null ? fail(0, "订单不存在") : done("查询成功", orderRows(o), orderRows(o).size());
        });
        auth("user/updateOrder", this::payOrder);
        auth("userInfo/getUserCollections", r -> list(r, db.all("favourites", "userId", r.user).stream().sorted(newest("date"))
                .map(this::favouriteRow).collect(Collectors.toList())));
        auth("common/isPurchase", r -> one(status(db.bought(r.user, r.s("proId"), r.s("type")))));
        // Binding rows are sorted newest first. The cover path is built from the paper book's
        // bookProId, and a binding whose paper book is gone throws.
        auth("mybook/getBoundBookList", r -> list(r, db.all("bookBindings", "userId", r.user).stream().sorted(newest("date")).map(b -> {
            Map<String, String> pb = db.find("paperBooks", "id", b.get("paperBookId"));
            return row("id", b.get("id"), "bookName", pb.get("bookName"), "isbn", pb.get("isbn"), "bookProId", pb.get("bookProId"),
                    "bookImg", "files/covers/" + pb.get("bookProId") + ".png");
        }).collect(Collectors.toList())));
        on("mybook/getPaperBookInfo", r -> {
            Map<String, String> pb = null;
            // Uses the last paper book whose keys field lists this code.
            for (Map<String, String> p : db.rows("paperBooks")) if (listed(p.get("keys"), r.s("key"))) pb = p;
            if (pb == null) return fail(0, "无效的绑定码");
            // A code that any binding has already used is refused.
            if (db.find("bookBindings", "key", r.s("key")) != null) return fail(0, "该绑定码已被使用");
            return one(pick(pb, "id", "bookName", "isbn", "bookProId"));
        });
        auth("mybook/unbindBook", r -> {
            // The key parameter matches either the binding's id or its code, and only among this
            // user's bindings.
            boolean gone = db.rows("bookBindings").removeIf(b -> b.get("userId").equals(r.user) && (b.get("id").equals(r.s("key")) || b.get("key").equals(r.s("key"))));
            return gone ? ok("解绑成功") : fail(0, "没有该绑定记录");
        });
        auth("mybook/bindBook", r -> {
            Map<String, String> pb = null;
            for (Map<String, String> p : db.rows("paperBooks")) if (listed(p.get("keys"), r.s("key"))) pb = p;
            if (pb == null) return fail(0, "无效的绑定码");
            // The same checks as getPaperBookInfo, repeated under the lock before the binding is
            // stored with the location.
            if (db.find("bookBindings", "key", r.s("key")) != null) return fail(0, "该绑定码已被使用");
            db.rows("bookBindings").add(row("id", db.next("bd"), "userId", r.user, "key", r.s("key"), "paperBookId", pb.get("id"),
                    "latitude", r.s("latitude"), "longitude", r.s("longitude"), "date", Store.now()));
            Map<String, Object> answer = status(true);
            answer.put("info", "绑定成功：《" + pb.get("bookName") + "》");
            return done("绑定成功", single(answer), 1);
        });
        auth("mybook/isBindBook", r -> {
            Map<String, String> code = db.find("pageCodes", "id", r.s("id"));
            // True when this user has bound the paper book that the page code points to.
            boolean bound = code != null && db.all("bookBindings", "userId", r.user).stream().anyMatch(b -> b.get("paperBookId").equals(code.get("paperBookId")));
            return one(status(bound));
        });
        auth("mybook/myBookList", r -> list(r, shelf(r.user)));

        // SpecialTopicRequest
        on("special/getSpecialList", r -> list(r, db.rows("topics").stream().map(t -> pick(t, "id", "name")).collect(Collectors.toList())));
        on("special/getSpecialItems", r -> list(r, ofTopic("topicItems", r)));
        on("special/getSpecialChapter", r -> list(r, ofTopic("topicChapters", r)));
        on("special/getSpecialProceeding", r -> list(r, ofTopic("dissertations", r)));
        on("special/getSpecialStandard", r -> list(r, db.rows("standards").stream()
                .filter(s -> inTopic(r.s("specialTypeId"), "standards", s.get("id"))).collect(Collectors.toList())));
        // The title text must exist, or get on null ends the request in status 0.
        on("special/getSpecialKeywordTitle", r -> one(row("name", db.find("texts", "id", "customTopicTitle").get("content"))));
        on("specialbook/getBookKeyword", r -> {
            Set<String> words = new TreeSet<>();
            // The TreeSet removes duplicate keywords and sorts them. Splitting on commas does not
            // trim, so "a, b" yields " b".
            for (Map<String, String> b : books(b -> b.get("keywords") != null)) Collections.addAll(words, b.get("keywords").split(","));
            return list(r, words.stream().map(w -> row("name", w)).collect(Collectors.toList()));
        });
        // Lists shelf books whose keywords field lists the requested keyword.
        on("book/bookKeywordSearch", r -> list(r, books(b -> listed(b.get("keywords"), r.s("keyword")))));

        // SpecialistRequest
        on("expertInfo/getExpertList", r -> list(r, db.rows("experts").stream().map(this::expert).collect(Collectors.toList())));
        on("expertInfo/getExpertDetail", r -> {
            Map<String, String> e = db.find("experts", "id", r.s("id"));
            // An unknown expert id answers status 0 before expert() is called.
            return e == null ? fail(0, "专家不存在") : one(expert(e));
        });
        // Viewpoints, like answers below, are sorted newest first by their date field and then
        // paged.
        on("expertPoint/getExpertPointList", r -> list(r, db.rows("viewpoints").stream().sorted(newest("createDate")).collect(Collectors.toList())));
        on("expertPoint/getExpertPointDetail", r -> one(db.find("viewpoints", "id", r.s("id")), "观点不存在"));
        on("expertAnwser/getExpertAnswerList", r -> list(r, db.rows("answers").stream().sorted(newest("issueDate")).collect(Collectors.toList())));
        on("expertAnwser/getExpertAnswerDetail", r -> one(db.find("answers", "id", r.s("id")), "问答不存在"));
    }
}
