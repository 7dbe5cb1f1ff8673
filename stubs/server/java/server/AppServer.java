// Working replacement of the app's server (url_host, url_root), which can't be had here. It serves
// on localhost at the port the url_* strings name, seeded from server-data.json; users, tokens,
// likes, favorites, history, comments, questions and orders are kept as requests make them.
// No payment client answers paid here, so only a test's own call (makeVip) makes a user VIP.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {
    public static final int PORT = 18631;
    public static final String BASE = "http://localhost:" + PORT + "/";
    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private final JSONObject data;
    private final byte[] placeholder;
    private final List<JSONObject> articles = new ArrayList<>();
    private final List<JSONObject> comments = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>();       // token -> username ("" when anonymous)
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    private final Map<String, String> smcodes = new HashMap<>();
    private final Map<String, Map<String, String>> favorites = new HashMap<>();  // username -> id -> datetime
    private final Map<String, Map<String, String>> history = new HashMap<>();
    private final List<JSONObject> orders = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long lastTime;
    private int counter = 1000;       // new ids stay clear of the seeded ones
    private HttpServer http;

    public AppServer() throws IOException, JSONException {
        data = new JSONObject(new String(read(AppServer.class.getResourceAsStream("/server-data.json")), StandardCharsets.UTF_8));
        placeholder = read(AppServer.class.getResourceAsStream("/placeholder.png"));
        for (int i = 0; i < data.getJSONArray("articles").length(); i++) {
            articles.add(data.getJSONArray("articles").getJSONObject(i));
        }
        for (int i = 0; i < data.getJSONArray("comments").length(); i++) {
            comments.add(data.getJSONArray("comments").getJSONObject(i));
        }
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    // ---- a test's own calls ----

    public synchronized void createUser(String username, String password, String displayName) throws JSONException {
        users.put(username, new JSONObject().put("username", username).put("password", password)
                .put("displayName", displayName).put("vip", false).put("expireDate", ""));
    }

    public synchronized void makeVip(String username, String expireDate) throws JSONException {
        users.get(username).put("vip", true).put("expireDate", expireDate);
    }

    public synchronized String smcode(String phone) {
        return smcodes.get(phone);
    }

    public synchronized boolean isFavorite(String username, String id) {
        return favorites.containsKey(username) && favorites.get(username).containsKey(id);
    }

    public synchronized List<JSONObject> orders() {
        return new ArrayList<>(orders);
    }

    /** Publishes an article of the channel and category, newer than all others. */
    public synchronized void publish(String id, String channel, String category, String title) throws JSONException {
        articles.add(new JSONObject().put("id", id).put("channel", channel).put("category", category).put("type", "article")
                .put("title", title).put("summary", title).put("author", "编辑部").put("published", now()).put("likes", 0));
    }

    /** Sets the options that the host hands the app, null for none; returns those it had. */
    public synchronized JSONObject setAndroid(JSONObject android) throws JSONException {
        JSONObject options = data.optJSONObject("android");
        data.put("android", android);
        return options;
    }

    // ---- requests ----

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath().substring(1);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String[] parts = path.split("/");
        JSONObject target = parts.length > 1 ? find(parts[1]) : null;

        if (!path.startsWith("api/")) {
            if (path.isEmpty()) {
                send(exchange, 200, new JSONObject().put("isAuthenticated", tokens.containsKey(token(exchange)))
                        .put("android", data.opt("android")));
            } else if (path.equals("payment")) {
                send(exchange, 200, data.getJSONObject("payment"));
            } else if (parts[0].equals("images") || parts[0].equals("avatars")) {
                byte[] avatar = parts[0].equals("avatars") ? avatars.get(parts[1]) : null;
                send(exchange, 200, "image/png", avatar != null ? avatar : placeholder);
            } else if (parts[0].equals("media") || parts[0].equals("downloads")) {
                send(exchange, 200, "application/octet-stream", path.getBytes(StandardCharsets.UTF_8));
            } else if (parts[0].equals("share") && target != null) {
                send(exchange, 200, "text/html; charset=utf-8", ("<html><body><h1>" + target.optString("title")
                        + "</h1>" + target.optString("summary") + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (data.getJSONObject("pages").has(path)) {
                send(exchange, 200, "text/html; charset=utf-8", data.getJSONObject("pages").getString(path).getBytes(StandardCharsets.UTF_8));
            } else {
                error(exchange, 404, "页面不存在");
            }
            return;
        }

        path = path.substring(4);
        parts = path.split("/");
        target = parts.length > 1 ? find(parts[1]) : null;
        JSONObject app = data.getJSONObject("app");
        if (path.equals("token")) {
            if (!app.getString("id").equals(query.get("appId")) || !app.getString("key").equals(query.get("appKey"))) {
                error(exchange, 401, "应用未授权");
            } else if (method.equals("GET")) {
                send(exchange, 200, new JSONObject().put("token", newToken("")));
            } else {
                Map<String, String> form = form(exchange);
                JSONObject user = users.get(form.get("username"));
                if (user == null || !user.getString("password").equals(form.get("password"))) {
                    send(exchange, 200, new JSONObject().put("ok", false).put("message", "用户名或密码错误"));
                } else {
                    send(exchange, 200, signIn(user));
                }
            }
            return;
        }

        String token = token(exchange);
        if (!tokens.containsKey(token)) {
            error(exchange, 401, "未授权");
            return;
        }
        JSONObject user = users.get(tokens.get(token));

        if (path.equals("profile/smcode")) {
            String code = String.format("%06d", random.nextInt(1000000));
            smcodes.put(query.get("phone"), code);
            System.out.println("SMS code for " + query.get("phone") + ": " + code);
            send(exchange, 200, new JSONObject().put("ok", true));
        } else if (path.equals("profile") && method.equals("POST")) {
            Map<String, String> form = form(exchange);
            String message = checkCode(form, "password");
            if (message == null && users.containsKey(form.get("username"))) {
                message = "该手机号已注册";
            }
            if (message != null) {
                send(exchange, 200, new JSONObject().put("ok", false).put("message", message));
            } else {
                createUser(form.get("username"), form.get("password"), form.get("displayName"));
                users.get(form.get("username")).put("gender", form.get("gender"));
                smcodes.remove(form.get("username"));
                send(exchange, 200, signIn(users.get(form.get("username"))));
            }
        } else if (path.equals("profile/resetpassword")) {
            Map<String, String> form = form(exchange);
            String message = checkCode(form, "newPassword");
            if (message == null && !users.containsKey(form.get("username"))) {
                message = "该手机号未注册";
            }
            if (message != null) {
                send(exchange, 200, new JSONObject().put("ok", false).put("message", message));
            } else {
                users.get(form.get("username")).put("password", form.get("newPassword"));
                smcodes.remove(form.get("username"));
                send(exchange, 200, new JSONObject().put("ok", true));
            }
        } else if (path.equals("categories")) {
            send(exchange, 200, new JSONObject().put("categories", data.getJSONObject("categories").optJSONArray(query.get("channel"))));
        } else if (path.equals("articles") && method.equals("GET")) {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject article : newestFirst(articles, "published")) {
                if (article.getString("channel").equals(query.get("channel"))
                        && ("".equals(query.get("category")) || article.getString("category").equals(query.get("category")))) {
                    list.add(article);
                }
            }
            send(exchange, 200, new JSONObject().put("articles", rows(page(list, "published", query.get("size"), query.get("published")))));
        } else if (path.equals("articles/search")) {
            String keyword = query.get("keyword");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject article : newestFirst(articles, "published")) {
                if (article.getString("title").contains(keyword) || article.getString("summary").contains(keyword)) {
                    list.add(article);
                }
            }
            send(exchange, 200, new JSONObject().put("articles", rows(page(list, "published", query.get("size"), query.get("published")))));
        } else if (path.equals("discovery")) {
            JSONArray menu = new JSONArray(data.getJSONArray("discovery").toString());
            for (int i = 0; i < menu.length(); i++) {
                absolutize(menu.getJSONObject(i), "image", "link");
            }
            send(exchange, 200, new JSONObject().put("menu", menu));
        } else if (path.equals("version")) {
            send(exchange, 200, absolutize(new JSONObject(data.getJSONObject("version").toString()), "link"));
        } else if (parts[0].equals("articles") && target != null) {
            JSONObject article = target;
            String id = article.getString("id");
            if (parts.length == 2) {
                if (user != null) {
                    map(history, user).put(id, now());
                }
                JSONObject details = row(article);
                boolean vip = user != null && user.getBoolean("vip");
                details.put("content", article.optBoolean("isProtected") && !vip ? JSONObject.NULL : article.opt("content"));
                details.put("answer", article.has("answer") ? absolutize(new JSONObject(article.getJSONObject("answer").toString()), "avatar") : JSONObject.NULL);
                details.put("isFavorited", user != null && isFavorite(user.getString("username"), id));
                details.put("shareUrl", BASE + "share/" + id);
                details.put("description", article.getString("summary").replaceAll("<[^>]*>", ""));
                send(exchange, 200, details);
            } else if (parts[2].equals("related")) {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject other : newestFirst(articles, "published")) {
                    if (!other.getString("id").equals(id) && other.getString("channel").equals(article.getString("channel"))
                            && other.getString("category").equals(article.getString("category")) && list.size() < 5) {
                        list.add(other);
                    }
                }
                send(exchange, 200, new JSONObject().put("articles", rows(list)));
            } else if (parts[2].equals("like")) {
                article.put("likes", article.optInt("likes") + 1);
                send(exchange, 200, new JSONObject().put("likes", article.getInt("likes")));
            } else if (parts[2].equals("comments") && method.equals("GET")) {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject comment : newestFirst(comments, "datetime")) {
                    if (comment.getString("articleId").equals(id) && comment.isNull("commentId")) {
                        list.add(withReplies(comment));
                    }
                }
                send(exchange, 200, new JSONObject().put("comments", new JSONArray(page(list, "datetime", query.get("size"), query.get("cursor")))));
            } else if (user == null) {
                error(exchange, 401, "请先登录");
            } else if (parts[2].equals("comments")) {
                String commentId = query.get("commentId");
                String message = body(exchange).optString("message");
                if (message.isEmpty()) {
                    error(exchange, 400, "评论内容不能为空");
                } else {
                    JSONObject comment = new JSONObject().put("id", "m" + (++counter)).put("articleId", id)
                            .put("commentId", commentId == null || commentId.equals("null") ? JSONObject.NULL : commentId)
                            .put("contributor", user.getString("displayName")).put("avatar", avatarOf(user))
                            .put("message", message).put("datetime", now());
                    comments.add(comment);
                    send(exchange, 200, withReplies(comment));
                }
            } else {
                error(exchange, 404, "接口不存在");
            }
        } else if (parts[0].equals("articles") && parts.length > 1) {
            error(exchange, 404, "内容不存在");
        } else if (user == null) {
            error(exchange, 401, "请先登录");
        } else if (path.equals("profile")) {
            send(exchange, 200, new JSONObject().put("profile", profile(user)));
        } else if (path.equals("profile/avatar")) {
            byte[] image = read(exchange.getRequestBody());
            if (image.length == 0) {
                send(exchange, 200, new JSONObject().put("ok", false).put("message", "图片为空"));
            } else {
                avatars.put(user.getString("username"), image);
                send(exchange, 200, new JSONObject().put("ok", true).put("avatar", avatarOf(user)));
            }
        } else if (path.equals("articles")) {
            JSONObject question = body(exchange);
            if (question.optString("title").isEmpty()) {
                send(exchange, 200, new JSONObject().put("ok", false).put("message", "请填写问题"));
            } else {
                JSONObject article = new JSONObject().put("id", "q" + (++counter)).put("channel", query.get("channel"))
                        .put("category", "").put("type", "question").put("title", question.getString("title"))
                        .put("summary", question.optString("summary")).put("author", user.getString("displayName"))
                        .put("avatar", avatarOf(user)).put("published", now()).put("likes", 0);
                articles.add(article);
                send(exchange, 200, new JSONObject().put("ok", true).put("id", article.getString("id")));
            }
        } else if (parts[0].equals("favorites") && parts.length == 2) {
            if (target == null) {
                error(exchange, 404, "内容不存在");
                return;
            }
            if (method.equals("DELETE")) {
                map(favorites, user).remove(parts[1]);
            } else {
                map(favorites, user).put(parts[1], now());
            }
            send(exchange, 200, new JSONObject().put("ok", true).put("isFavorited", !method.equals("DELETE")));
        } else if (path.equals("favorites") || path.equals("history")) {
            Map<String, String> entries = map(path.equals("favorites") ? favorites : history, user);
            List<JSONObject> list = new ArrayList<>();
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                list.add(row(find(entry.getKey())).put("datetime", entry.getValue()));
            }
            send(exchange, 200, new JSONObject().put("articles", new JSONArray(page(newestFirst(list, "datetime"), "datetime", query.get("size"), query.get("datetime")))));
        } else if (path.equals("orders")) {
            JSONObject product = data.getJSONObject("products").optJSONObject(query.get("product"));
            String payment = query.get("payment");
            if (product == null || !("alipay".equals(payment) || "wxpay".equals(payment))) {
                error(exchange, 400, "无效的订单");
                return;
            }
            String id = "o" + (++counter);
            orders.add(new JSONObject().put("id", id).put("username", user.getString("username"))
                    .put("payment", payment).put("product", query.get("product")).put("paid", false));
            if (payment.equals("alipay")) {
                send(exchange, 200, new JSONObject().put("orderInfo", "app_id=" + app.getString("id") + "&out_trade_no=" + id
                        + "&subject=" + product.getString("subject") + "&total_amount=" + product.getString("price")));
            } else {
                send(exchange, 200, new JSONObject().put("return_code", "SUCCESS").put("result_code", "SUCCESS")
                        .put("mch_id", data.getJSONObject("wxpay").getString("mch_id")).put("prepay_id", "wx" + id));
            }
        } else {
            error(exchange, 404, "接口不存在");
        }
    }

    // ---- helpers ----

    private JSONObject signIn(JSONObject user) throws JSONException {
        Date expires = new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        return profile(user).put("ok", true).put("token", newToken(user.getString("username")))
                .put("expires", new SimpleDateFormat(FORMAT).format(expires));
    }

    private JSONObject profile(JSONObject user) throws JSONException {
        return new JSONObject().put("username", user.getString("username")).put("displayName", user.getString("displayName"))
                .put("avatar", avatarOf(user)).put("vip", user.getBoolean("vip")).put("expireDate", user.getString("expireDate"));
    }

    private String checkCode(Map<String, String> form, String password) {
        String code = smcodes.get(form.get("username"));
        if (code == null || !code.equals(form.get("smcode"))) {
            return "验证码错误";
        }
        if (form.get(password) == null || form.get(password).isEmpty() || !form.get(password).equals(form.get("confirm"))) {
            return "两次输入的密码不一致";
        }
        return null;
    }

    public synchronized String newToken(String username) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, username);
        return token;
    }

    private static String token(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Token ") ? header.substring(6) : "";
    }

    private static String avatarOf(JSONObject user) throws JSONException {
        return BASE + "avatars/" + user.getString("username");
    }

    private JSONObject find(String id) {
        for (JSONObject article : articles) {
            if (article.optString("id").equals(id)) {
                return article;
            }
        }
        return null;
    }

    private static Map<String, String> map(Map<String, Map<String, String>> maps, JSONObject user) throws JSONException {
        String username = user.getString("username");
        if (!maps.containsKey(username)) {
            maps.put(username, new LinkedHashMap<String, String>());
        }
        return maps.get(username);
    }

    /** A list row: the article without its content and answer, with its current comment count. */
    private JSONObject row(JSONObject article) throws JSONException {
        JSONObject row = new JSONObject(article.toString());
        row.remove("content");
        row.remove("answer");
        int count = 0;
        for (JSONObject comment : comments) {
            if (comment.getString("articleId").equals(article.getString("id"))) {
                count++;
            }
        }
        return absolutize(row.put("comments", count), "image", "avatar", "link", "redirect");
    }

    private JSONArray rows(List<JSONObject> list) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject article : list) {
            result.put(row(article));
        }
        return result;
    }

    private JSONObject withReplies(JSONObject comment) throws JSONException {
        JSONObject result = absolutize(new JSONObject(comment.toString()), "avatar");
        JSONArray replies = new JSONArray();
        for (JSONObject reply : comments) {
            if (comment.getString("id").equals(reply.optString("commentId"))) {
                replies.put(absolutize(new JSONObject(reply.toString()), "avatar"));
            }
        }
        return result.put("replies", replies);
    }

    private static JSONObject absolutize(JSONObject object, String... keys) throws JSONException {
        for (String key : keys) {
            if (!object.isNull(key) && !object.getString(key).startsWith("http")) {
                object.put(key, BASE + object.getString(key));
            }
        }
        return object;
    }

    private static List<JSONObject> newestFirst(List<JSONObject> list, final String key) {
        List<JSONObject> sorted = new ArrayList<>(list);
        sorted.sort((a, b) -> b.optString(key).compareTo(a.optString(key)));
        return sorted;
    }

    /**
     * A size and an empty cursor give the newest; a size and a cursor the older ones; an empty
     * size and a cursor all the newer ones.
     */
    private static List<JSONObject> page(List<JSONObject> newestFirst, String key, String size, String cursor) {
        List<JSONObject> result = new ArrayList<>();
        boolean hasSize = size != null && !size.isEmpty();
        boolean hasCursor = cursor != null && !cursor.isEmpty();
        for (JSONObject item : newestFirst) {
            int order = hasCursor ? item.optString(key).compareTo(cursor) : 0;
            if (hasSize && hasCursor ? order < 0 : !hasCursor || order > 0) {
                result.add(item);
            }
        }
        return hasSize ? result.subList(0, Math.min(result.size(), Integer.parseInt(size))) : result;
    }

    /** Strictly increasing times, so that the datetime cursors never tie. */
    private String now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1000);
        return new SimpleDateFormat(FORMAT).format(new Date(lastTime));
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
        return body.isEmpty() ? new JSONObject() : new JSONObject(body);
    }

    /** The fields of a form that a POST carries in its JSON body, as text. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException, JSONException {
        JSONObject body = body(exchange);
        Map<String, String> form = new HashMap<>();
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            form.put(key, String.valueOf(body.get(key)));
        }
        return form;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException, JSONException {
        send(exchange, status, new JSONObject().put("message", message));
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
