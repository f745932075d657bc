// A plain stand-in for the game's platform server, used by the example and the tests.
// It speaks the protocol LoginAPI writes and answers from in-memory state.
package com.raldator.sdk.server;

import com.raldator.sdk.app.RaldaTorSDK;
import com.raldator.sdk.app.util.ApiCrypter;
import com.raldator.sdk.app.util.MD5Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Answers the SDK's form posts (game, sign, data) on 127.0.0.1 at an ephemeral port with
 * {code, message, data}: 200 success, 300 a refused request, 400 an unknown uid/token (the screens
 * then switch account), 403 a bad sign, 404 an unknown path, 102 a payment that wants a bound phone.
 */
public class PlatformServer {

    private static final String CALLBACK = "/callback/gopay/type/orders.html";
    private static final String CALLBACKS = "/callbacks/gopay/type/orders.html";
    /** The paths that need the uid and token of a signed-in account. */
    private static final List<String> SIGNED_IN = Arrays.asList("/token", "/access", "/bind", "/idcard",
            "/package", "/gift", "/website", "/evaluate/index", "/role", "/pay", "/pay/order", CALLBACK, CALLBACKS);
    /** The package the /auth game list names; the SDK's manifest package, which Robolectric runs as. */
    private static final String GAME_PACKAGE = "com.raldator.sdk";
    /** The gift catalogue: id, name, info. */
    private static final String[][] GIFTS = {{"1", "Starter pack", "100 gold and 5 potions"}};

    private final String gameId;
    private final String gameKey;
    private final Random random = new Random();
    private HttpServer server;

    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Map<String, String>> orders = new HashMap<>();
    private final Map<String, String> giftCodes = new HashMap<>();
    private final Map<String, String> boxAccess = new HashMap<>();
    private final Map<String, String> grants = new HashMap<>();
    private final List<Map<String, String>> roles = new ArrayList<>();
    private final Map<String, Map<String, String>> lastRequests = new HashMap<>();

    private String notice = "";
    private String tips = "";
    private String protocol;
    private int version;
    private int force;
    private String edition = "";
    private String download = "";
    private boolean bindPhoneBeforePay;

    private static class Account {
        String uid, user, pass, nick, phone, device, token;
        int auth;
    }

    /** gameId and gameKey are the values of the GameID and GameKey meta-data the host ships. */
    public PlatformServer(String gameId, String gameKey) {
        this.gameId = gameId;
        this.gameKey = gameKey;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The BaseUrl meta-data value that points the SDK here (RaldaTorSDK.getBaseUrl decrypts it). */
    public String encryptedBaseUrl() {
        return ApiCrypter.encrypt(baseUrl(), key(gameId, ""), iv(gameKey));
    }

    /** Adds an account with a password and returns its uid. */
    public synchronized String addAccount(String user, String pass) {
        return create(user, pass, user).uid;
    }

    /** The anti-addiction state the login and /pay replies give the account (0 = none asked). */
    public synchronized void setAuth(String user, int auth) {
        find(user).auth = auth;
    }

    /** The update offer of every login reply (RaldaTorSDK.updateDialog; force 1 = forced). */
    public synchronized void setUpdate(int version, int force, String edition, String download) {
        this.version = version;
        this.force = force;
        this.edition = edition;
        this.download = download;
    }

    public synchronized void setNotice(String notice, String tips) {
        this.notice = notice;
        this.tips = tips;
    }

    /** The protocol text /api hands out; null (the default) sends none. */
    public synchronized void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /** Whether /pay answers 102 to an account with no bound phone that was not yet told (is_tips_mobile). */
    public synchronized void setBindPhoneBeforePay(boolean bindPhoneBeforePay) {
        this.bindPhoneBeforePay = bindPhoneBeforePay;
    }

    /** The last SMS code sent to the number, or null. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The fields of every /role report, oldest first. */
    public synchronized List<Map<String, String>> roles() {
        return new ArrayList<>(roles);
    }

    /** The decrypted fields of the last request to the path, or null. */
    public synchronized Map<String, String> lastRequest(String path) {
        return lastRequests.get(path);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String reply;
        try {
            Map<String, String> fields = open(path, form(exchange.getRequestBody()));
            reply = (fields == null ? reply(403, "bad sign") : answer(path, fields)).toString();
        } catch (Exception e) {
            reply = "{\"code\":500,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The fields of data (hex AES from LoginAPI.getHttpParams, plain JSON from googlePost), or null
     * when they cannot be read or sign does not match.
     */
    private Map<String, String> open(String path, Map<String, String> form) throws JSONException {
        String data = form.get("data");
        if (data != null && !data.startsWith("{")) {
            data = ApiCrypter.decrypt(data, MD5Util.MD5(gameKey), MD5Util.MD5(gameId).substring(8, 24));
        }
        if (data == null || data.isEmpty()) {
            return null;
        }
        JSONObject json = new JSONObject(data);
        Map<String, String> fields = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String name = keys.next();
            fields.put(name, json.getString(name));
        }
        lastRequests.put(path, fields);
        return sign(path, fields).equals(form.get("sign")) ? fields : null;
    }

    /**
     * LoginAPI's sign: MD5 of the Base64 of all values, keys sorted up for an even rand and down
     * for an odd one, with key, game and action as they were before LoginAPI removed them; the
     * notify callbacks' action is the full URL they were posted to.
     */
    private String sign(String path, Map<String, String> fields) {
        boolean up = Integer.parseInt(fields.containsKey("rand") ? fields.get("rand") : "0") % 2 == 0;
        Map<String, String> sorted =
                new TreeMap<>(up ? Comparator.<String>naturalOrder() : Comparator.<String>reverseOrder());
        sorted.putAll(fields);
        sorted.put("key", gameKey);
        sorted.put("action", path.startsWith("/callback") ? baseUrl() + path : path);
        if (!sorted.containsKey("game")) {
            sorted.put("game", gameId);
        }
        StringBuilder values = new StringBuilder();
        for (String value : sorted.values()) {
            values.append(value);
        }
        return MD5Util.MD5(Base64.getEncoder().encodeToString(values.toString().getBytes()));
    }

    private JSONObject answer(String path, Map<String, String> f) throws JSONException {
        String device = f.get("device");
        Account a = signedIn(f);
        if (a == null && SIGNED_IN.contains(path)) {
            return reply(400, "login expired, please log in again");
        }
        String user = f.get("user");
        switch (path) {
            case "/api":
                JSONObject api = new JSONObject().put("url", baseUrl())
                        .put("Email", new JSONArray().put("service@raldator.test"))
                        .put("name", "Raldator@10000@4000000000");
                return ok(protocol == null ? api : api.put("protocol", protocol));
            case "/tourist":
                Account guest = null;
                for (Account g : accounts) {
                    if (device != null && device.equals(g.device)) {
                        guest = g;
                    }
                }
                if (guest == null) {
                    guest = create("guest" + (10001 + accounts.size()), null, null);
                    guest.nick = guest.user;
                    guest.device = device;
                }
                return login(guest, device);
            case "/register":
                String pass = f.get("pass");
                if (empty(user) || empty(pass) || !pass.equals(f.get("verify"))) {
                    return reply(300, "enter an account and the same password twice");
                }
                if (find(user) != null) {
                    return reply(300, "the account already exists");
                }
                return login(create(user, pass, user), device);
            case "/login":
                Account known = find(user);
                if (known == null || known.pass == null || !known.pass.equals(f.get("pass"))) {
                    return reply(300, "wrong account or password");
                }
                return login(known, device);
            case "/sms":
                return sms(f.get("type"), user, a);
            case "/mobile":
                if (!codeMatches(user, f.get("code"))) {
                    return reply(300, "wrong verification code");
                }
                Account mobile = find(user);
                if (mobile == null) {
                    mobile = create(user, null, user);
                    mobile.phone = user;
                }
                return login(mobile, device);
            case "/forget":
                Account forgot = find(user);
                if (forgot == null || !codeMatches(user, f.get("code")) || empty(f.get("pass"))) {
                    return reply(300, "wrong account or verification code");
                }
                forgot.pass = f.get("pass");
                return ok(new JSONObject());
            case "/loginthird":
                // The nick carries the provider name: RaldaTorSDK.exitLogin signs out by it.
                String type = f.get("login_type");
                String openId = type + "_" + f.get("openid_login_type");
                Account third = find(openId);
                if (third == null) {
                    third = create(openId, null, type + "_" + f.get("nickname"));
                }
                return login(third, device);
            case "/token":
                return login(a, device);
            case "/auth":
                return ok(new JSONObject().put("auth", auth(f.get("onlyident"))));
            case "/authorize":
                Account granted = byUid(grants.remove(f.get("auth")));
                return granted == null ? reply(300, "authorization failed") : login(granted, device);
            case "/access":
                return access(f.get("access"), a);
            case "/bind":
                if (!codeMatches(user, f.get("code"))) {
                    return reply(300, "wrong verification code");
                }
                if (find(user) != null && find(user) != a) {
                    return reply(300, "the number is bound to another account");
                }
                a.phone = user;
                return ok(new JSONObject());
            case "/idcard":
                if (empty(f.get("name")) || empty(f.get("idcard"))) {
                    return reply(300, "enter the name and the ID card number");
                }
                a.auth = 0;
                return ok(new JSONObject());
            case "/package":
                JSONArray gifts = new JSONArray();
                for (String[] gift : GIFTS) {
                    gifts.put(new JSONObject().put("id", gift[0]).put("name", gift[1]).put("info", gift[2])
                            .put("icon", ""));
                }
                // Accounts here hold no VIP level or month/season/year card.
                JSONObject vip = new JSONObject().put("vip", 0).put("yz", 0).put("yztime", "");
                return ok(new JSONObject().put("user", vip).put("gift", gifts));
            case "/gift":
                for (String[] gift : GIFTS) {
                    if (gift[0].equals(f.get("id"))) {
                        String key = a.uid + "/" + gift[0];
                        if (!giftCodes.containsKey(key)) {
                            giftCodes.put(key, newCode().substring(0, 10).toUpperCase());
                        }
                        return ok(new JSONObject().put("content", gift[2])
                                .put("explain", "Redeem the code in the game for " + gift[1])
                                .put("code", giftCodes.get(key)));
                    }
                }
                return reply(300, "no such gift");
            case "/website":
                return ok(new JSONObject().put("url", baseUrl() + "/user.html?uid=" + a.uid + "&token=" + a.token));
            case "/evaluate/index":
                return ok(new JSONObject());
            case "/role":
                roles.add(f);
                return ok(new JSONObject());
            case "/pay":
                if (bindPhoneBeforePay && a.phone == null && !f.containsKey("is_tips_mobile")) {
                    return reply(102, "please bind a phone number first");
                }
                String no = "R" + (100001 + orders.size());
                Map<String, String> order = new HashMap<>(f);
                order.put("state", "0");
                orders.put(no, order);
                return ok(new JSONObject().put("auth", a.auth).put("order", no).put("notify_url", baseUrl()));
            case "/pay/order":
            case CALLBACK:
            case CALLBACKS:
                String orderNo = path.equals("/pay/order") ? f.get("order") : f.get("orderno");
                Map<String, String> placed = orders.get(orderNo);
                if (placed == null || !a.uid.equals(placed.get("uid"))) {
                    return reply(300, "no such order");
                }
                if (!path.equals("/pay/order")) { // the purchase the game's Google billing reported
                    placed.put("state", "1");
                    placed.put("trade_no", f.get("trade_no"));
                }
                return ok(new JSONObject().put("order", orderNo).put("state", Integer.parseInt(placed.get("state"))));
            default:
                return reply(404, "unknown path " + path);
        }
    }

    /** type verify tells how the number is known; login, bind and forget send a code. */
    private JSONObject sms(String type, String phone, Account a) throws JSONException {
        Account owner = find(phone);
        switch (String.valueOf(type)) {
            case "verify":
                return ok(new JSONObject().put("type", owner == null ? "register" : owner.pass == null ? "code" : "pwd"));
            case "bind":
                if (a == null) {
                    return reply(400, "login expired, please log in again");
                }
                if (owner != null && owner != a) {
                    return reply(300, "the number is bound to another account");
                }
                break;
            case "forget":
                if (owner == null) {
                    return reply(300, "the number is not registered");
                }
                break;
            case "login":
                break;
            default:
                return reply(300, "unknown type " + type);
        }
        smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
        return ok(new JSONObject().put("time", 60));
    }

    /**
     * The game list the box shows (AuthLoginActivity), encrypted for the box: its game and key
     * (RaldaTorSDK.game, RaldaTorSDK.key) and the device.
     */
    private String auth(String device) throws JSONException {
        String access = newCode();
        boxAccess.put(access, device);
        JSONObject game = new JSONObject().put("game_pinyin", gameId).put("packname", GAME_PACKAGE)
                .put("game_name", gameId).put("game_icon", baseUrl() + "/icon.png");
        String list = new JSONObject().put("access", access).put("list", new JSONArray().put(game)).toString();
        return ApiCrypter.encrypt(list, key(RaldaTorSDK.game, device), iv(RaldaTorSDK.key));
    }

    /**
     * The box's grant of an /auth access to its signed-in account: access (top level, as
     * NewLoginActivity reads it) is a one-time code for /authorize, encrypted for the game on the
     * device that asked.
     */
    private JSONObject access(String access, Account a) throws JSONException {
        String device = boxAccess.remove(access);
        if (device == null || a == null) {
            return reply(300, "authorization expired");
        }
        String grant = newCode();
        grants.put(grant, a.uid);
        return ok(new JSONObject()).put("access", ApiCrypter.encrypt(grant, key(gameId, device), iv(gameKey)));
    }

    /** The /access reply for the box's account user (BoxApp). */
    synchronized String access(String access, String user) throws JSONException {
        return access(access, find(user)).toString();
    }

    /** The login reply; the token is encrypted as LoginAPI.JsonLogin decrypts it. */
    private JSONObject login(Account a, String device) throws JSONException {
        JSONObject info = new JSONObject().put("uid", a.uid).put("token", a.token).put("nick", a.nick);
        return ok(new JSONObject().put("token", ApiCrypter.encrypt(a.token, key(gameId, device), iv(gameKey)))
                .put("uid", a.uid).put("nick", a.nick).put("notice", notice).put("tips", tips)
                .put("vip", 0).put("yz", 0).put("yztime", "").put("edition", edition).put("version", version)
                .put("force", force).put("download", download).put("auth", a.auth).put("info", info));
    }

    /** The AES key for a game on a device: reverse(MD5(game + device)). */
    static String key(String game, String device) {
        return new StringBuilder(MD5Util.MD5(game + device)).reverse().toString();
    }

    /** The AES IV for a game key: reverse(MD5(key)) from 12 to 28. */
    static String iv(String gameKey) {
        return new StringBuilder(MD5Util.MD5(gameKey)).reverse().toString().substring(12, 28);
    }

    private Account create(String user, String pass, String nick) {
        Account a = new Account();
        a.uid = String.valueOf(10001 + accounts.size());
        a.user = user;
        a.pass = pass;
        a.nick = nick;
        a.token = newCode();
        accounts.add(a);
        return a;
    }

    /** The account with this user name or bound phone. */
    private Account find(String name) {
        for (Account a : accounts) {
            if (name != null && (name.equals(a.user) || name.equals(a.phone))) {
                return a;
            }
        }
        return null;
    }

    private Account byUid(String uid) {
        for (Account a : accounts) {
            if (a.uid.equals(uid)) {
                return a;
            }
        }
        return null;
    }

    private Account signedIn(Map<String, String> f) {
        Account a = byUid(f.get("uid"));
        return a != null && a.token.equals(f.get("token")) ? a : null;
    }

    private boolean codeMatches(String phone, String code) {
        return code != null && code.equals(smsCodes.get(phone));
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String newCode() {
        return MD5Util.MD5(UUID.randomUUID().toString());
    }

    private static JSONObject reply(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return reply(200, "success").put("data", data);
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
