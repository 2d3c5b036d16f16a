/*
 * Stand-in for the company's server, which can't be had here. It answers the app's calls at the paths named by
 * the constants of info.brasanor.slidingmenu.DatabaseHandler (BASE_URL + "api/..."), in the forms the app's code
 * parses, and does the work on its own data (Store, started from seed.txt beside this file). It also serves the
 * pin files and operator/bank logos it hands out, and acts on the app's GPRS/SMS messages (handleMessage).
 * JDK only (com.sun.net.httpserver); the wire encryption is the app's own utils.MCrypt.
 *
 * Run:  mvn -B -q compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.mainClass=server.StubServer -Dexec.args=8080
 * Tests: StubServer s = StubServer.start(0); System.setProperty("payit.server", s.baseUrl()); ... s.stop();
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import server.Store.Banker;
import server.Store.Denomination;
import server.Store.FundRequest;
import server.Store.Operator;
import server.Store.Order;
import server.Store.OrderLine;
import server.Store.Overdue;
import server.Store.Pin;
import server.Store.Sale;
import server.Store.Topup;
import server.Store.User;
import utils.MCrypt;

public class StubServer {

    private static final String JSON = "application/json; charset=utf-8";
    private static final String XML = "text/xml; charset=utf-8";

    private final HttpServer http;
    private final Store store;
    private final List<String> queries = new ArrayList<>();

    private StubServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Server stand-in listening at " + s.baseUrl());
    }

    /** Starts on that port (0 = a free one) with the seed stubs/server/seed.txt (or -Dpayit.seed=path). */
    public static StubServer start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("payit.seed", "stubs/server/seed.txt")));
    }

    public static StubServer start(int port, Path seed) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StubServer s = new StubServer(http, Store.load(seed));
        http.createContext("/", s::handle);
        http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The server's data, for tests to look at. */
    public Store store() {
        return store;
    }

    /** The query string of each request received so far, for tests to look at. */
    public List<String> queries() {
        synchronized (store) {
            return new ArrayList<>(queries);
        }
    }

    // ---- HTTP --------------------------------------------------------------------------------------

    private static final class Reply {
        final String type;
        final byte[] body;
        final int status;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply(String type, Object text) {
            this(200, type, String.valueOf(text).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Map<String, String> p = new LinkedHashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            String ctype = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = ex.getRequestBody().readAllBytes();
            if (body.length > 0 && (ctype == null || !ctype.startsWith("multipart"))) {
                parse(new String(body, StandardCharsets.UTF_8), p);
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host == null ? baseUrl() : "http://" + host + "/";
            synchronized (store) {
                queries.add(String.valueOf(ex.getRequestURI().getRawQuery()));
                r = route(ex.getRequestURI().getPath().replaceFirst("^/+", ""), p, base);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = new Reply(500, "text/plain", ("server error: " + e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    /** a=b&c=d into the map; "+" and %XX decoded, a stray "%" or a raw character kept as it came. */
    static void parse(String text, Map<String, String> into) {
        if (text == null) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
                    && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+') {
                out.write(' ');
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private Reply route(String path, Map<String, String> p, String base) {
        switch (path) {
            case "api/login": return json(login(p));
            case "api/pos_key": return json(posKey(p));
            case "api/user_detail": return json(userDetail(p));
            case "api/balance": return json(balance(p));
            case "api/over_dues": return json(overDues(p));
            case "api/operators": return json(operators(base));
            case "api/config": return json(obj("RESPONSE", true, "Config", obj(store.config)));
            case "api/vmn": return json(vmn());
            case "api/pins": return json(pins(p, base));
            case "api/pins_order_status": return json(pinsOrderStatus(p));
            case "api/update_pins_status": return json(updatePinsStatus(p));
            case "api/change_password": return json(changePassword(p));
            case "api/forgot_password": return new Reply(XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><RESULT><RESPONSE>"
                    + xml(forgotPassword(p.get("username"))) + "</RESPONSE></RESULT>");
            case "api/register": return json(register(p));
            case "api/update_profile": return json(updateProfile(p));
            case "api/downline_ranks": return json(downlineRanks(p));
            case "api/plans": return json(plans(p));
            case "api/message": return json(message(p));
            case "api/recharge": return json(recharge(p));
            case "api/pins_report": return new Reply(XML, pinsReport(p));
            case "api/transaction_report": return new Reply(XML, transactionReport(p));
            case "api/generate_otp": return json(generateOtp(p));
            case "api/validate_otp": return json(validateOtp(p));
            case "api/reprint": return json(reprint(p));
            case "api/user_orders": return json(userOrders(p));
            case "api/order_sync": return json(orderSync(p));
            case "api/order_action": return json(orderAction(p));
            case "api/stock_view": return json(stockView(p));
            case "api/fund_report": return json(fundReport(p));
            case "api/fund_action": return json(fundAction(p));
            case "api/fund_request": return json(addFundRequest(p));
            case "api/fund_transfer": return json(fundTransfer(p));
            case "api/user_bankers": return json(userBankers(p));
            case "api/banks": return json(banks(base));
            case "api/bank_branches": return json(bankBranches(p));
            case "api/add_bank": return json(addBank(p));
            case "api/edit_bank": return json(editBank(p));
            case "api/notifications": return json(notifications(p));
            default:
                if (path.matches("files/pins_[A-Za-z0-9]+\\.csv")) {
                    return pinFile(path.substring("files/pins_".length(), path.length() - 4));
                }
                if (path.matches("files/[a-z]+_[A-Za-z0-9]+\\.png")) {
                    return new Reply(200, "image/png", png(path));
                }
                return new Reply(404, "text/plain", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Reply json(Object o) {
        return new Reply(JSON, o);
    }

    // ---- JSON and XML text -------------------------------------------------------------------------

    /** JSON text that goes into a reply as it is. */
    static final class Raw {
        final String text;

        Raw(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /** An object from key, value, key, value...; Raw, Boolean and Number values go in as they are, others as strings. */
    static Raw obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append(quote(String.valueOf(kv[i]))).append(':').append(value(kv[i + 1]));
        }
        return new Raw(sb.append('}').toString());
    }

    static Raw obj(Map<String, ?> map) {
        List<Object> kv = new ArrayList<>();
        for (Map.Entry<String, ?> e : map.entrySet()) {
            kv.add(e.getKey());
            kv.add(e.getValue());
        }
        return obj(kv.toArray());
    }

    static Raw arr(List<?> items) {
        StringBuilder sb = new StringBuilder("[");
        for (Object o : items) {
            sb.append(sb.length() == 1 ? "" : ",").append(value(o));
        }
        return new Raw(sb.append(']').toString());
    }

    private static String value(Object v) {
        if (v instanceof Raw || v instanceof Boolean || v instanceof Number) {
            return v.toString();
        }
        return quote(v == null ? "" : v.toString());
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    /** The usual envelope: [ {"RESPONSE": ok, "RESPONSE_MSG": msg, extra key/values...} ]. */
    static Raw envelope(boolean ok, Object msg, Object... extra) {
        Object[] kv = new Object[4 + extra.length];
        kv[0] = "RESPONSE"; kv[1] = ok; kv[2] = "RESPONSE_MSG"; kv[3] = msg;
        System.arraycopy(extra, 0, kv, 4, extra.length);
        return arr(List.of(obj(kv)));
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + xml(text == null ? "" : text) + "</" + name + ">";
    }

    private static String hex(String plain) {
        try {
            return MCrypt.bytesToHex(new MCrypt().encrypt(plain));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 16x16 PNG of one colour picked from the file name (operator and bank logos). */
    private static byte[] png(String name) {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.85f);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---- sign-in and account -----------------------------------------------------------------------

    private User auth(Map<String, String> p) {
        String pass = p.containsKey("pass") ? p.get("pass") : p.get("password");
        return store.login(p.get("username"), pass == null ? "" : pass);
    }

    private Raw login(Map<String, String> p) {
        User u = auth(p);
        if (u == null) {
            return envelope(false, "Invalid username or password");
        }
        if (p.get("fcm_token_key") != null) {
            u.fcmToken = p.get("fcm_token_key");
        }
        Raw user = obj("id", u.id, "username", u.username, "membership_plan_id", u.planId, "user_parent_id", u.parentId,
                "email", u.email, "name", u.name, "firm_name", u.firm, "icon", "", "pos_key", u.posKey, "mobile", u.mobile,
                "currency", u.currency, "address", u.address, "is_pos_user", u.isPosUser, "active_status", u.activeStatus,
                "activation_request_status", u.activationRequestStatus);
        return envelope(true, obj("User", user, "Group", obj("is_sales_mngr", String.valueOf(u.salesManager))));
    }

    /**
     * A new key (RESPONSE true, which makes the app ask for a new password) when the user has none or must change
     * the password; otherwise false with the key if it is locked to a terminal, "" if not (a fresh install holds "").
     * reset=1 drops the key.
     */
    private Raw posKey(Map<String, String> p) {
        User u = auth(p);
        if (u == null) {
            return envelope(false, "Invalid user credentials");
        }
        if ("1".equals(p.get("reset"))) {
            u.posKey = "";
            u.keyLocked = false;
            return envelope(true, "POS key reset", "poskey", "");
        }
        if (u.mustChangePassword || u.posKey.isEmpty()) {
            u.posKey = store.newPosKey();
            u.keyLocked = true;
            return envelope(true, "New POS key issued", "poskey", u.posKey);
        }
        return envelope(false, "POS key unchanged", "poskey", u.keyLocked ? u.posKey : "");
    }

    private Raw userDetail(Map<String, String> p) {
        User me = store.users.get(p.get("user_id"));
        if (me == null) {
            return envelope(false, "No such user");
        }
        List<Object> operators = new ArrayList<>();
        for (Operator o : store.operators.values()) {
            List<Object> denominations = new ArrayList<>();
            for (Denomination d : o.denominations) {
                denominations.add(obj("operator_id", o.id, "denomination", d.price, "max_request_quantity", String.valueOf(d.maxQty),
                        "min_request_quantity", String.valueOf(d.minQty), "id", d.id));
            }
            operators.add(obj("Operator", obj("id", o.id, "commission", o.commissionText, "title", o.title),
                    "Denomination", arr(denominations)));
        }
        List<Object> list = new ArrayList<>();
        for (User u : store.selfAndDownline(me)) {
            list.add(obj("User", obj("id", u.id, "username", u.username, "name", u.name, "firm_name", u.firm,
                    "mobile", u.mobile, "email", u.email, "pos_key", u.posKey, "membership_plan_id", u.planId),
                    "Operator", arr(operators)));
        }
        return envelope(true, arr(list));
    }

    private Raw balance(Map<String, String> p) {
        User u = auth(p);
        return u == null ? envelope(false, "Invalid user credentials") : envelope(true, Store.money(u.balance));
    }

    private Raw changePassword(Map<String, String> p) {
        User u = store.byUsername(p.get("username"));
        String newPass = p.getOrDefault("newpass", "");
        if (u == null) {
            return envelope(false, "Invalid username");
        }
        if (!u.password.equals(p.getOrDefault("pass", ""))) {
            return envelope(false, "Old password is wrong");
        }
        if (newPass.length() < 6 || newPass.length() > 20 || newPass.contains(" ")) {
            return envelope(false, "The new password must have 6 to 20 characters and no space");
        }
        u.password = newPass;
        u.mustChangePassword = false;
        return envelope(true, "Password changed successfully");
    }

    /** Sets a temporary password, sends it to the user's mobile, and makes him change it at the next sign-in. */
    private String forgotPassword(String username) {
        User u = store.byUsername(username);
        if (u == null) {
            return "No user with that username";
        }
        u.password = store.digits(6);
        u.mustChangePassword = true;
        sms(u.mobile, "Your temporary password is " + u.password);
        return "A new password has been sent to your mobile ending " + u.mobile.substring(Math.max(0, u.mobile.length() - 4));
    }

    private static Raw status(String error, Object... success) {
        return error != null ? obj("status", "0", "error", obj("error", error)) : obj(success);
    }

    private Raw register(Map<String, String> p) {
        String parent = p.getOrDefault("parent_id", "0"), plan = p.getOrDefault("plan_id", "");
        String name = p.getOrDefault("name", "").trim(), mobile = p.getOrDefault("mobile", "").trim();
        String password = p.getOrDefault("user_password", "");
        String error = null;
        if (name.isEmpty()) {
            error = "Name is required";
        } else if (!mobile.matches("\\d{9,15}")) {
            error = "Invalid mobile number";
        } else if (password.length() < 6) {
            error = "The password must have at least 6 characters";
        } else if (store.byMobile(mobile) != null || store.byUsername(mobile) != null) {
            error = "This mobile number is already registered";
        } else if (!parent.equals("0") && !store.users.containsKey(parent)) {
            error = "Unknown parent user";
        } else if (!parent.equals("0") && !store.plans.containsKey(plan)) {
            error = "Please choose a plan";
        }
        if (error != null) {
            return status(error);
        }
        User u = new User();
        u.id = store.nextId(); u.username = mobile; u.password = password; u.posKey = ""; u.parentId = parent;
        u.name = name; u.firm = name; u.email = p.getOrDefault("email", ""); u.mobile = mobile; u.address = "";
        u.currency = store.config.getOrDefault("currency", ""); u.isPosUser = "1"; u.planId = plan;
        if (parent.equals("0")) {
            u.activeStatus = "0";
            u.activationRequestStatus = "1";
        }
        store.users.put(u.id, u);
        return status(null, "status", "1", "success", "Registration successful. Your username is " + u.username);
    }

    private Raw updateProfile(Map<String, String> p) {
        User u = store.users.get(p.get("request_to"));
        String name = p.getOrDefault("name", "").trim(), mobile = p.getOrDefault("mobile", "").trim();
        User other = store.byMobile(mobile);
        if (u == null) {
            return status("No such user");
        } else if (name.isEmpty()) {
            return status("Name is required");
        } else if (!mobile.matches("\\d{9,15}") || (other != null && other != u)) {
            return status("Invalid or already used mobile number");
        }
        u.name = name; u.mobile = mobile; u.email = p.getOrDefault("email", u.email); u.address = p.getOrDefault("address", u.address);
        return status(null, "status", "1", "success", "Profile updated successfully", "data",
                obj("User", obj("id", u.id, "name", u.name, "email", u.email, "mobile", u.mobile, "address", u.address)));
    }

    /** Ranks below the user's own, for a sales manager. */
    private Raw downlineRanks(Map<String, String> p) {
        User u = auth(p);
        if (u == null || !u.salesManager) {
            return status(u == null ? "Invalid user credentials" : "Only a sales manager can register users");
        }
        String[] plan = store.plans.get(u.planId);
        int myRank = plan == null ? 0 : Integer.parseInt(plan[0]);
        Map<String, Object> ranks = new LinkedHashMap<>();
        for (Map.Entry<String, String> r : store.ranks.entrySet()) {
            if (Integer.parseInt(r.getKey()) > myRank) {
                ranks.put(r.getKey(), obj("name", r.getValue(), "id", r.getKey()));
            }
        }
        return ranks.isEmpty() ? status("No ranks below yours") : status(null, "status", "1", "data", obj("user_id", obj(ranks)));
    }

    private Raw plans(Map<String, String> p) {
        Map<String, Object> plans = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> e : store.plans.entrySet()) {
            if (e.getValue()[0].equals(p.get("rank_id"))) {
                plans.put(e.getKey(), obj("name", e.getValue()[1], "id", e.getKey()));
            }
        }
        return plans.isEmpty() ? status("No plans for this rank") : status(null, "status", "1", "data", obj("user_id", obj(plans)));
    }

    private Raw vmn() {
        List<Object> list = new ArrayList<>();
        for (String[] v : store.vmns) {
            list.add(obj("id", v[0], "vmn", v[1], "message_variable", v[2], "mobile_variable", v[3]));
        }
        return envelope(true, arr(list));
    }

    private Raw notifications(Map<String, String> p) {
        User u = auth(p);
        if (u == null) {
            return envelope(false, "Invalid user credentials");
        }
        int from = parseInt(p.get("offset"));
        List<Object> list = new ArrayList<>();
        for (int i = store.notifications.size() - 1; i >= 0; i--) {
            String[] n = store.notifications.get(i);
            if (n[1].equals("0") || n[1].equals(u.id)) {
                list.add(obj("record_id", n[0], "title", n[2], "message", n[3], "url", n[4], "created", n[5]));
            }
        }
        list = list.subList(Math.min(from, list.size()), list.size());
        return list.isEmpty() ? envelope(false, "No notifications")
                : arr(List.of(obj("RESPONSE", true, "RESPONSE_MSG", list.size() + " notifications", "DATA", arr(list))));
    }

    private static int parseInt(String s) {
        try {
            return Math.max(0, Integer.parseInt(s == null ? "0" : s.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double parseAmount(String s) {
        try {
            return Double.parseDouble(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void sms(String to, String text) {
        store.outbox.add(new String[]{to, text});
    }

    // ---- operators, config, pins -------------------------------------------------------------------

    private Raw operators(String base) {
        List<Object> list = new ArrayList<>();
        int sort = 1;
        for (Operator o : store.operators.values()) {
            List<Object> denominations = new ArrayList<>();
            for (Denomination d : o.denominations) {
                denominations.add(obj("id", d.id, "title", o.code + " " + d.price, "price", d.price,
                        "image", base + "files/logo_" + o.id + ".png", "max_order_qty", String.valueOf(d.maxQty)));
            }
            list.add(obj("id", o.id, "title", o.title, "code", o.code, "instruction", o.instruction, "status", "1",
                    "sort_order", String.valueOf(sort++), "description", o.description, "logo", base + "files/logo_" + o.id + ".png",
                    "voucher_logo", base + "files/voucher_" + o.id + ".png", "voucher_url", base + "files/voucher_" + o.id + ".png",
                    "min_mobile_length", String.valueOf(o.minLength), "max_mobile_length", String.valueOf(o.maxLength), "denominations", arr(denominations)));
        }
        return obj("RESPONSE", true, "operators", arr(list));
    }

    /** The user's first approved order whose pins were not handed out yet; no ORDER key when there is none. */
    private Raw pins(Map<String, String> p, String base) {
        User u = store.byPosKey(p.get("poskey"));
        if (u == null) {
            return envelope(false, "Invalid POS key");
        }
        for (Order o : store.orders.values()) {
            if (o.customerId.equals(u.id) && o.status.equals("A") && o.downloadStatus.equals("Pending")) {
                Raw entry = obj("RESPONSE", "true", "FILE_PATH", base + "files/pins_" + o.number + ".csv",
                        "ORDER_ID", o.number, "NO_OF_RECORD", String.valueOf(store.pinsOf(o).size()));
                return envelope(true, "Order " + o.number + " is ready", "ORDER", arr(List.of(entry)));
            }
        }
        return envelope(false, "No approved order to download");
    }

    /** The order's pins; serving it marks the order "Approved" (handed out) so that it is not offered again. */
    private Reply pinFile(String number) {
        Order o = store.orderByNumber(number);
        if (o == null || !o.status.equals("A")) {
            return new Reply(404, "text/plain", "no such pin file".getBytes(StandardCharsets.UTF_8));
        }
        StringBuilder sb = new StringBuilder("pinid,serial_number,pin_number,amount,opid,batch,validity,print_pin_number\n");
        for (Pin pin : store.pinsOf(o)) {
            sb.append(pin.id).append(',').append(hex(pin.serial)).append(',').append(hex(pin.pin)).append(',')
                    .append(pin.amount).append(',').append(pin.operatorId).append(',').append(pin.batch).append(',')
                    .append(pin.validity).append(',').append(hex(Store.printPin(pin.pin))).append('\n');
        }
        if (o.downloadStatus.equals("Pending")) {
            o.downloadStatus = "Approved";
        }
        return new Reply("text/csv; charset=utf-8", sb);
    }

    private Raw pinsOrderStatus(Map<String, String> p) {
        User u = store.byPosKey(p.get("poskey"));
        for (Order o : store.orders.values()) {
            if (u != null && o.customerId.equals(u.id) && o.number.equals(p.get("oid"))) {
                o.downloadStatus = p.getOrDefault("osts", o.downloadStatus);
                return envelope(true, "Order " + o.number + " is " + o.downloadStatus);
            }
        }
        return envelope(false, u == null ? "Invalid POS key" : "No such order");
    }

    /** Marks used the user's pins whose serials come in "string", joined by ",". */
    private Raw updatePinsStatus(Map<String, String> p) {
        User u = store.byPosKey(p.get("poskey"));
        if (u == null) {
            return envelope(false, "Invalid POS key");
        }
        List<String> serials = Arrays.asList(p.getOrDefault("string", "").split(","));
        int n = 0;
        for (Pin pin : store.pinsOfUser(u)) {
            if (serials.contains(pin.serial)) {
                store.markUsed(pin, null);
                n++;
            }
        }
        return envelope(true, n + " pins marked used");
    }

    private Raw stockView(Map<String, String> p) {
        User u = auth(p);
        if (u == null) {
            return envelope(false, "Invalid user credentials");
        }
        List<Pin> mine = store.pinsOfUser(u);
        List<Object> list = new ArrayList<>();
        for (Operator o : store.operators.values()) {
            List<Object> denominations = new ArrayList<>();
            int operatorStock = 0;
            for (Denomination d : o.denominations) {
                int all = 0, fresh = 0;
                for (Pin pin : mine) {
                    if (pin.operatorId.equals(o.id) && pin.amount.equals(d.price)) {
                        all++;
                        fresh += pin.used ? 0 : 1;
                    }
                }
                operatorStock += fresh;
                denominations.add(obj("denomination", d.price, "total_quantity", String.valueOf(all), "total_stock", String.valueOf(fresh)));
            }
            list.add(obj("Operator", obj("title", o.title, "total_stock", String.valueOf(operatorStock)), "Denomination", arr(denominations)));
        }
        return envelope(true, arr(list));
    }

    // ---- orders ------------------------------------------------------------------------------------

    private Raw userOrders(Map<String, String> p) {
        User u = auth(p);
        if (u == null) {
            return envelope(false, "Invalid user credentials");
        }
        List<String> ids = new ArrayList<>();
        for (User x : store.selfAndDownline(u)) {
            ids.add(x.id);
        }
        List<Object> list = new ArrayList<>();
        for (Order o : store.orders.values()) {
            if (!ids.contains(o.customerId)) {
                continue;
            }
            double net = store.net(o);
            List<Object> details = new ArrayList<>();
            for (OrderLine l : o.lines) {
                Operator op = store.operators.get(l.denomination.operatorId);
                details.add(obj("operator_id", op.id, "commission", op.commissionText, "denomination_id", l.denomination.id,
                        "quantity", String.valueOf(l.qty), "denomination", l.denomination.price,
                        "total_amount", Store.money(Store.total(l)), "created", o.created, "Operator", obj("title", op.title)));
            }
            list.add(obj("ORDERS_DATA", obj("user_id", o.customerId, "android_refferrenceid", o.ref,
                    "total_amount", Store.money(Store.gross(o)), "net_amount", Store.money(net),
                    "collected_amount", Store.money(o.collected), "overdue_amount", Store.money(Math.max(0, net - o.collected)),
                    "total_qty", String.valueOf(Store.quantity(o)), "remarks", o.remark, "created", o.created,
                    "status", o.status, "order_number", o.number, "download_status", o.downloadStatus),
                    "ORDERS_DETAILS", arr(details)));
        }
        int from = parseInt(p.get("offset")) * 20;
        list = list.subList(Math.min(from, list.size()), Math.min(from + 20, list.size()));
        return list.isEmpty() ? envelope(false, "No orders found") : envelope(true, arr(list));
    }

    /** [ { "<app reference>": {STATUS, ORDER_NUMBER, download_status}, ... } ]; an unknown one is "not received". */
    private Raw orderSync(Map<String, String> p) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String ref : p.getOrDefault("orders", "").split(",")) {
            Order o = store.orders.get(ref.trim());
            m.put(ref.trim(), o == null ? obj("STATUS", "not received", "ORDER_NUMBER", "", "download_status", "")
                    : obj("STATUS", o.status, "ORDER_NUMBER", o.number, "download_status", o.downloadStatus));
        }
        return arr(List.of(obj(m)));
    }

    /** A sales manager approves (A: pins taken from the stock) or rejects (D: amount refunded) a downline order. */
    private Raw orderAction(Map<String, String> p) {
        User u = auth(p);
        if (u == null) {
            return envelope(false, "Invalid user credentials");
        }
        Order o = store.orders.get(p.getOrDefault("ref", ""));
        if (o == null) {
            o = store.orderByNumber(p.getOrDefault("order", ""));
        }
        String action = p.getOrDefault("status", "");
        if (o == null) {
            return envelope(false, "No such order");
        } else if (!u.salesManager || !store.users.get(o.customerId).parentId.equals(u.id)) {
            return envelope(false, "Only the customer's sales manager can act on this order");
        } else if (!o.status.equals("P")) {
            return envelope(false, "Order " + o.number + " is not pending");
        } else if (!action.equals("A") && !action.equals("D")) {
            return envelope(false, "Unknown status " + action);
        }
        if (action.equals("A")) {
            if (!store.assignPins(o)) {
                return envelope(false, "Not enough pins in stock for order " + o.number);
            }
            double due = store.net(o) - o.collected;
            if (due > 0.004) {
                Overdue d = new Overdue();
                d.id = store.nextId(); d.userId = o.customerId; d.orderNumber = o.number; d.amount = due; d.collectable = due;
                d.managerId = o.placedBy.equals(o.customerId) ? u.id : o.placedBy;
                d.dueDate = Store.now().substring(0, 10);
                store.overdues.put(d.id, d);
            }
            o.downloadStatus = "Pending";
        } else {
            store.users.get(o.placedBy).balance += store.net(o);
        }
        o.status = action;
        o.remark = p.getOrDefault("remark", o.remark);
        return envelope(true, "Order " + o.number + (action.equals("A") ? " approved" : " rejected"), "OrderStatus", o.status);
    }

    private Raw overDues(Map<String, String> p) {
        String id = p.getOrDefault("user_id", "");
        List<Object> list = new ArrayList<>();
        for (Overdue d : store.overdues.values()) {
            if ((d.userId.equals(id) || d.managerId.equals(id)) && d.collectable > 0.004) {
                User u = store.users.get(d.userId), m = store.users.get(d.managerId);
                list.add(obj("OverdueFund", obj("id", d.id, "user_id", d.userId, "amount", Store.money(d.amount),
                        "collectable_amount", Store.money(d.collectable), "due_date", d.dueDate, "order_number", d.orderNumber),
                        "SalesManager", obj("name", m.name, "id", m.id), "User", obj("name", u.name, "username", u.username)));
            }
        }
        return list.isEmpty() ? envelope(false, "No over dues") : envelope(true, arr(list));
    }

    // ---- money: top-ups, fund requests, banks -------------------------------------------------------

    private Raw recharge(Map<String, String> p) {
        User u = auth(p);
        if (u == null) {
            return obj("RESPONSE", false, "RESPONSE_MSG", "Invalid user credentials", "MNO_RESP", "", "ADMIN_ID", "", "OPERATORS_ID", "");
        }
        Topup t = topup(u, store.operators.get(p.get("operator_id")), p.getOrDefault("transaction[mobile]", ""),
                p.getOrDefault("transaction[amt]", ""));
        boolean ok = t.status.equals("Success");
        return obj("RESPONSE", ok, "RESPONSE_MSG", ok ? "Top-up successful" : "Top-up failed", "MNO_RESP", t.operatorTxn.isEmpty()
                ? t.time : mnoMessage(t), "ADMIN_ID", t.id, "OPERATORS_ID", t.operatorTxn);
    }

    private String mnoMessage(Topup t) {
        return "Recharge of " + t.amount + " " + store.users.get(t.userId).currency + " to " + t.mobile + " done";
    }

    /** Charges the balance and records the top-up; a refused one is recorded as "Fail", its reason in time's place. */
    private Topup topup(User u, Operator op, String mobile, String amountText) {
        double amount = parseAmount(amountText);
        double min = parseAmount(store.config.get("min_topup")), max = parseAmount(store.config.get("max_topup"));
        String reason = null;
        if (op == null) {
            reason = "Unknown operator";
        } else if (!mobile.matches("\\d+") || mobile.length() < op.minLength || mobile.length() > op.maxLength) {
            reason = "Invalid mobile number";
        } else if (amount <= 0 || (min > 0 && amount < min) || (max > 0 && amount > max)) {
            reason = "The amount must be between " + store.config.get("min_topup") + " and " + store.config.get("max_topup");
        } else if (u.balance < amount) {
            reason = "Insufficient balance";
        }
        Topup t = new Topup();
        t.id = store.nextId(); t.userId = u.id; t.operatorId = op == null ? "" : op.id; t.mobile = mobile;
        t.amount = amount > 0 ? Store.money(amount) : amountText;
        t.status = reason == null ? "Success" : "Fail";
        t.operatorTxn = reason == null ? "OP" + store.digits(10) : "";
        t.time = reason == null ? Store.now() : reason;
        if (reason == null) {
            u.balance -= amount;
        }
        if (op != null) {
            store.topups.add(t);
        }
        return t;
    }

    private Raw fundReport(Map<String, String> p) {
        User u = auth(p);
        if (u == null) {
            return envelope(false, "Invalid user credentials");
        }
        boolean downline = "DL".equalsIgnoreCase(p.get("type"));
        List<Object> list = new ArrayList<>();
        for (FundRequest f : store.fundRequests.values()) {
            User owner = store.users.get(f.userId);
            if (downline ? owner.parentId.equals(u.id) : owner == u) {
                list.add(obj("User", obj("username", owner.username, "name", owner.name), "FundRequest", obj("id", f.id,
                        "amount", f.amount, "status", f.status, "created", f.created, "status_note", f.statusNote,
                        "fund_datetime", f.fundDatetime)));
            }
        }
        return list.isEmpty() ? envelope(false, "No fund requests") : envelope(true, arr(list));
    }

    /** The requester's parent approves (the balance is credited) or rejects a pending fund request. */
    private Raw fundAction(Map<String, String> p) {
        User u = auth(p);
        FundRequest f = store.fundRequests.get(p.getOrDefault("req_id", ""));
        String action = p.getOrDefault("status", "").toUpperCase();
        if (u == null) {
            return envelope(false, "Invalid user credentials");
        } else if (f == null) {
            return envelope(false, "No such fund request");
        } else if (!store.users.get(f.userId).parentId.equals(u.id)) {
            return envelope(false, "Only the requester's manager can act on this request");
        } else if (!f.status.equals("PENDING")) {
            return envelope(false, "The request is already " + f.status);
        } else if (!action.equals("APPROVED") && !action.equals("REJECTED")) {
            return envelope(false, "Unknown status " + action);
        }
        f.status = action;
        f.statusNote = p.getOrDefault("remark", "");
        f.fundDatetime = Store.now();
        if (action.equals("APPROVED")) {
            store.users.get(f.userId).balance += parseAmount(f.amount);
        }
        return envelope(true, "Fund request " + f.id + " " + action.toLowerCase());
    }

    private Raw addFundRequest(Map<String, String> p) {
        User u = auth(p);
        if (u == null) {
            return envelope(false, "Invalid user credentials");
        }
        String banker = p.getOrDefault("user_banker_id", "");
        if (!banker.isEmpty() && (!store.bankers.containsKey(banker) || !store.bankers.get(banker).userId.equals(u.id))) {
            return envelope(false, "Unknown bank account");
        }
        Result r = fundRequest(u, p.get("amount"), p.getOrDefault("remark", ""), banker);
        return envelope(r.ok, r.message);
    }

    /** Moves balance from the sender to the receiver named by username. */
    private Raw fundTransfer(Map<String, String> p) {
        User u = auth(p), to = store.byUsername(p.get("receiver"));
        double amount = parseAmount(p.get("amount"));
        if (u == null) {
            return envelope(false, "Invalid user credentials");
        } else if (to == null) {
            return envelope(false, "Unknown receiver");
        } else if (to == u) {
            return envelope(false, "You cannot transfer to yourself");
        } else if (amount <= 0 || amount > u.balance + 0.004) {
            return envelope(false, "The amount must be more than 0 and at most " + Store.money(u.balance));
        }
        u.balance -= amount;
        to.balance += amount;
        return envelope(true, "Transferred " + Store.money(amount) + " to " + to.username);
    }

    private Result fundRequest(User u, String amountText, String remark, String banker) {
        double amount = parseAmount(amountText), max = parseAmount(store.config.get("max_fund_request"));
        if (amount <= 0 || (max > 0 && amount > max)) {
            return new Result(false, "The amount must be more than 0 and at most " + store.config.get("max_fund_request"));
        }
        FundRequest f = new FundRequest();
        f.id = store.nextId(); f.userId = u.id; f.amount = Store.money(amount); f.remark = remark; f.bankerId = banker;
        f.created = Store.now();
        store.fundRequests.put(f.id, f);
        return new Result(true, "Fund request " + f.id + " of " + f.amount + " submitted");
    }

    private Raw userBankers(Map<String, String> p) {
        List<Object> list = new ArrayList<>();
        for (Banker b : store.bankers.values()) {
            if (b.userId.equals(p.get("user_id"))) {
                list.add(obj("id", b.id, "bank_name", store.banks.get(b.bankId)[0], "acc_number", b.accNumber,
                        "ifsc_code", b.ifsc, "acc_name", b.accName));
            }
        }
        return envelope(true, arr(list));
    }

    private Raw banks(String base) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, String[]> b : store.banks.entrySet()) {
            list.add(obj("id", b.getKey(), "logo", base + "files/bank_" + b.getKey() + ".png", "bank_name", b.getValue()[0],
                    "description", b.getValue()[1]));
        }
        return envelope(true, arr(list));
    }

    private Raw bankBranches(Map<String, String> p) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, String[]> b : store.branches.entrySet()) {
            if (b.getValue()[0].equals(p.get("bank_id"))) {
                list.add(obj("branch_address", b.getValue()[1], "id", b.getKey()));
            }
        }
        return list.isEmpty() ? envelope(false, "No branches for this bank") : envelope(true, arr(list));
    }

    private Raw addBank(Map<String, String> p) {
        String[] branch = store.branches.get(p.getOrDefault("bank_branch_id", ""));
        if (!store.users.containsKey(p.get("user_id"))) {
            return envelope(false, "No such user");
        } else if (branch == null || !branch[0].equals(p.get("bank_id"))) {
            return envelope(false, "Please choose a bank and a branch");
        } else if (p.getOrDefault("acc_number", "").isBlank() || p.getOrDefault("acc_name", "").isBlank()) {
            return envelope(false, "Account number and name are required");
        }
        Banker b = new Banker();
        b.id = store.nextId(); b.userId = p.get("user_id"); b.bankId = p.get("bank_id"); b.branchId = p.get("bank_branch_id");
        b.accNumber = p.get("acc_number").trim(); b.accName = p.get("acc_name").trim(); b.ifsc = branch[2];
        store.bankers.put(b.id, b);
        return envelope(true, "Bank account added");
    }

    private Raw editBank(Map<String, String> p) {
        Banker b = store.bankers.get(p.getOrDefault("id", ""));
        if (b == null || !b.userId.equals(p.get("user_id"))) {
            return envelope(false, "No such bank account");
        }
        for (Map.Entry<String, String[]> bank : store.banks.entrySet()) {
            if (bank.getValue()[0].equalsIgnoreCase(p.getOrDefault("bank_name", "").trim())) {
                b.bankId = bank.getKey();
            }
        }
        b.accName = p.getOrDefault("acc_name", b.accName); b.accNumber = p.getOrDefault("acc_number", b.accNumber);
        b.ifsc = p.getOrDefault("ifsc_code", b.ifsc); b.micr = p.getOrDefault("micr_code", b.micr);
        b.branchName = p.getOrDefault("branch_name", b.branchName);
        return envelope(true, "Bank account updated");
    }

    // ---- reports, OTP, reprint ---------------------------------------------------------------------

    private String pinsReport(Map<String, String> p) {
        User u = store.users.get(p.get("user_id"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><PINSREPORT>");
        if (u != null) {
            List<Pin> list = new ArrayList<>();
            for (Pin pin : store.pinsOfUser(u)) {
                if (pin.operatorId.equals(p.get("opr")) || p.getOrDefault("opr", "").isEmpty()) {
                    list.add(pin);
                }
            }
            int from = parseInt(p.get("offset")) * 10;
            for (Pin pin : list.subList(Math.min(from, list.size()), Math.min(from + 10, list.size()))) {
                sb.append("<PININFO>").append(element("USEDTIME", pin.usedAt)).append(element("STATUS", pin.used ? "Used" : "Assigned"))
                        .append(element("FACEVALUE", pin.amount)).append(element("SERIALNO", pin.serial))
                        .append(element("REPRINT_OPTION", pin.used ? "1" : "0")).append(element("RECORDID", pin.id))
                        .append(element("OTP_ON_MOBILE", u.mobile)).append("</PININFO>");
            }
        }
        return sb.append("</PINSREPORT>").toString();
    }

    private String transactionReport(Map<String, String> p) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><TRANSACTIONREPORT>");
        List<Topup> list = new ArrayList<>();
        for (Topup t : store.topups) {
            if (t.userId.equals(p.get("user_id")) && (t.operatorId.equals(p.get("opr")) || p.getOrDefault("opr", "").isEmpty())) {
                list.add(t);
            }
        }
        int from = parseInt(p.get("offset")) * 10;
        for (Topup t : list.subList(Math.min(from, list.size()), Math.min(from + 10, list.size()))) {
            sb.append("<TRANSACTIONINFO>").append(element("UPDATEDTIME", t.time)).append(element("STATUS", t.status))
                    .append(element("AMOUNT", t.amount)).append(element("RELOADNO", t.mobile)).append(element("DTTXNID", t.id))
                    .append(element("OPRTXNID", t.operatorTxn)).append("</TRANSACTIONINFO>");
        }
        return sb.append("</TRANSACTIONREPORT>").toString();
    }

    /** The used pin of the user with that record id, or null. */
    private Pin usedPin(User u, String id) {
        for (Pin pin : store.pinsOfUser(u)) {
            if (pin.id.equals(id) && pin.used) {
                return pin;
            }
        }
        return null;
    }

    /** OTP for re-printing one used pin (sent to the user's mobile) or for listing the sales to a mobile (sent there). */
    private Raw generateOtp(Map<String, String> p) {
        User u = auth(p);
        if (u == null) {
            return envelope(false, "Invalid user credentials");
        }
        String target, to;
        if (p.containsKey("pinrecordid")) {
            if (usedPin(u, p.get("pinrecordid")) == null) {
                return envelope(false, "This voucher can't be re-printed");
            }
            target = "pin:" + p.get("pinrecordid");
            to = u.mobile;
        } else if (p.getOrDefault("mobile", "").matches("\\d{6,15}")) {
            target = "mobile:" + p.get("mobile");
            to = p.get("mobile");
        } else {
            return envelope(false, "Invalid mobile number");
        }
        String otp = store.digits(Math.max(4, parseInt(store.config.get("otp_length"))));
        store.otps.remove(u.username + "|" + target);
        store.otps.put(u.username + "|" + target, otp);
        sms(to, "Your OTP is " + otp);
        return envelope(true, "OTP sent to " + to);
    }

    private Raw validateOtp(Map<String, String> p) {
        User u = auth(p);
        if (u == null) {
            return envelope(false, "Invalid user credentials");
        }
        boolean byPin = p.containsKey("pinrecordid");
        String key = u.username + "|" + (byPin ? "pin:" + p.get("pinrecordid") : "mobile:" + p.get("mobile"));
        String otp = store.otps.get(key);
        if (otp == null || !otp.equals(p.getOrDefault("otp", "").trim())) {
            return envelope(false, "Invalid OTP");
        }
        store.otps.remove(key);
        if (byPin) {
            Pin pin = usedPin(u, p.get("pinrecordid"));
            return pin == null ? envelope(false, "This voucher can't be re-printed") : envelope(true, voucher(pin));
        }
        List<Object> list = new ArrayList<>();
        for (Sale s : store.sales.values()) {
            if (s.userId.equals(u.id) && s.mobile.equals(p.get("mobile"))) {
                list.add(obj("PIN_COUNT", String.valueOf(s.pins.size()), "SALE_REF_NUM", s.ref, "USEDDATE", s.time));
            }
        }
        return list.isEmpty() ? envelope(false, "No sales to this mobile") : envelope(true, arr(list));
    }

    private Raw voucher(Pin pin) {
        return obj("operator_id", pin.operatorId, "used_datetime", pin.usedAt, "decimal_value", pin.amount,
                "serial_number", pin.serial, "final_string_to_print", Store.printPin(pin.pin), "batch_number", pin.batch,
                "voucher_validity_in_days", pin.validity, "pin_number", pin.pin);
    }

    private Raw reprint(Map<String, String> p) {
        User u = auth(p);
        Sale s = store.sales.get(p.getOrDefault("sale_ref_num", ""));
        if (u == null) {
            return envelope(false, "Invalid user credentials");
        } else if (s == null || !s.userId.equals(u.id)) {
            return envelope(false, "No sale with that reference");
        }
        List<Object> list = new ArrayList<>();
        for (Pin pin : s.pins) {
            list.add(voucher(pin));
        }
        return envelope(true, arr(list));
    }

    // ---- messages (GPRS form and SMS) --------------------------------------------------------------

    private static final class Result {
        final boolean ok;
        final String message;
        Topup topup;
        boolean login;

        Result(boolean ok, String message) {
            this.ok = ok;
            this.message = message;
        }
    }

    /** SEND_DATA_FROM_GPRS and REQUEST_THREE: ace_msg is the message text, its sender signs with username/password. */
    private Raw message(Map<String, String> p) {
        User u = auth(p);
        if (u == null) {
            return envelope(false, "Invalid user credentials");
        }
        String text = p.getOrDefault("ace_msg", "");
        if (text.matches("(?i)[0-9a-f]+") && text.length() % 2 == 0) {
            text = plain(text);
        }
        Result r = act(u, text, p.getOrDefault("remark", ""), false, u.mobile);
        return envelope(r.ok, r.message);
    }

    /**
     * An SMS to the server's number: decrypts it when it is hex (MCrypt), acts on its keyword and returns the reply
     * text (login: hex(MCrypt("Y|..."/"N|...")); top-up: "STATUS:SUCCESS,MSGID:..,TLSID:..,LSID:..,text,mno" or
     * "Sorry, ..."; others: "ETOPUP.SR <message>").
     */
    public String handleMessage(String text, String fromMobile) {
        synchronized (store) {
            String plain = text.trim();
            boolean sms = plain.matches("(?i)[0-9a-f]+") && plain.length() % 2 == 0;
            if (sms) {
                plain = plain(plain);
                if (plain == null) {
                    return "Sorry, the message could not be read";
                }
            }
            Result r = act(store.byMobile(fromMobile), plain, "", sms, fromMobile);
            if (r.login) {
                return hex((r.ok ? "Y|" : "N|") + r.message);
            }
            if (r.topup != null && r.ok) {
                Topup t = r.topup;
                return "STATUS:SUCCESS,MSGID:" + t.id + ",TLSID:" + t.id + ",LSID:" + t.operatorTxn + ",Top-up successful,"
                        + mnoMessage(t);
            }
            return r.topup != null ? "Sorry, " + r.message : "ETOPUP.SR " + r.message;
        }
    }

    private static String plain(String hex) {
        try {
            return new String(new MCrypt().decrypt(hex), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Acts on one message; u is the sender (null if unknown). sms: a trailing random nonce ends the text. */
    private Result act(User u, String text, String remark, boolean sms, String fromMobile) {
        if (text == null) {
            return new Result(false, "The message could not be read");
        }
        if (text.contains("%20")) {
            text = decode(text);
        }
        List<String> t = new ArrayList<>(Arrays.asList(text.trim().split("\\s+")));
        if (!t.isEmpty() && t.get(0).equalsIgnoreCase(store.config.getOrDefault("sms_prefix", ""))) {
            t.remove(0);
        }
        String kw = t.isEmpty() ? "" : t.remove(0).toUpperCase();
        String first = t.isEmpty() ? "" : t.get(0);
        if (kw.equals("LGN")) {
            String[] cred = String.valueOf(plain(first)).split(" ");
            User who = cred.length == 2 ? store.login(cred[0], cred[1]) : null;
            Result r = new Result(who != null, who != null ? "Login successful" : "Invalid username or password");
            r.login = true;
            return r;
        }
        if (kw.equals("PSW")) {
            return new Result(store.byUsername(first) != null, forgotPassword(first));
        }
        if (u == null) {
            return new Result(false, "This number is not registered");
        }
        Operator op = store.operatorByCode(kw);
        if (op != null) {
            Result r;
            if (t.size() < 2) {
                r = new Result(false, "Send <operator code> <mobile> <amount>");
                r.topup = new Topup();
                return r;
            }
            Topup top = topup(u, op, t.get(0), t.get(1));
            r = new Result(top.status.equals("Success"), top.status.equals("Success") ? "Top-up successful" : top.time);
            r.topup = top;
            return r;
        }
        if (sms && t.size() > 1 && (kw.equals("INC") || kw.equals("FRQ"))) {
            t.remove(t.size() - 1);
        }
        String rest = t.size() > 1 ? String.join(" ", t.subList(1, t.size())) : "";
        switch (kw) {
            case "ORD": return order(u, first, remark);
            case "DUE": return collect(u, first);
            case "INC": return creditRequest(u, first, rest);
            case "FRQ": return fundRequest(u, first, rest, "");
            case "SMS": return sale(u, t);
            default:
                if (kw.equalsIgnoreCase(store.config.getOrDefault("balance_keyword", "BAL"))) {
                    return new Result(true, "Your balance is " + Store.money(u.balance) + " " + u.currency);
                }
                return new Result(false, "Unknown request " + kw);
        }
    }

    /** "<customer id>~<net>~<collected>|<q1>-<q2>-...:<operator id>|...!<app reference>": the quantities follow the
     *  operator's denominations in the order USER_DETAIL lists them. The sender's balance pays the net amount. */
    private Result order(User u, String spec, String remark) {
        String[] bang = spec.split("!");
        String[] parts = bang[0].split("\\|");
        String[] head = parts[0].split("~");
        String ref = bang.length > 1 ? bang[1].trim() : store.nextId();
        User customer = store.users.get(head[0]);
        if (customer == null || !store.selfAndDownline(u).contains(customer)) {
            return new Result(false, "Unknown customer " + head[0]);
        }
        if (store.orders.containsKey(ref)) {
            return new Result(false, "Order " + ref + " was already received");
        }
        Order o = new Order();
        o.ref = ref; o.customerId = customer.id; o.placedBy = u.id; o.status = "P"; o.downloadStatus = "Pending";
        o.remark = remark; o.created = Store.now();
        for (int i = 1; i < parts.length; i++) {
            String[] x = parts[i].split(":");
            Operator op = x.length == 2 ? store.operators.get(x[1].trim()) : null;
            if (op == null) {
                return new Result(false, "Unknown operator in the order");
            }
            String[] qty = x[0].split("-", -1);
            for (int j = 0; j < qty.length && j < op.denominations.size(); j++) {
                int q = parseInt(qty[j]);
                Denomination d = op.denominations.get(j);
                if (q > 0 && (q < d.minQty || q > d.maxQty)) {
                    return new Result(false, op.code + " " + d.price + ": order between " + d.minQty + " and " + d.maxQty);
                }
                if (q > 0) {
                    OrderLine l = new OrderLine();
                    l.denomination = d;
                    l.qty = q;
                    o.lines.add(l);
                }
            }
        }
        if (o.lines.isEmpty()) {
            return new Result(false, "The order has no quantities");
        }
        double net = store.net(o);
        double collected = head.length > 2 ? parseAmount(head[2]) : net;
        o.collected = collected < 0 ? net : Math.min(collected, net);
        if (u.balance < net) {
            return new Result(false, "Insufficient balance for an order of " + Store.money(net));
        }
        u.balance -= net;
        o.number = store.newOrderNumber();
        store.orders.put(o.ref, o);
        return new Result(true, "Order " + o.number + " received, waiting for approval");
    }

    /** "<over-due id>-<amount>": the collected amount comes off the over-due and the collector's balance. */
    private Result collect(User u, String spec) {
        String[] x = spec.split("-");
        Overdue d = store.overdues.get(x[0]);
        double amount = x.length > 1 ? parseAmount(x[1]) : -1;
        if (d == null || !(d.managerId.equals(u.id) || d.userId.equals(u.id))) {
            return new Result(false, "No such over-due");
        } else if (amount <= 0 || amount > d.collectable + 0.004) {
            return new Result(false, "The amount must be more than 0 and at most " + Store.money(d.collectable));
        }
        d.collectable = Math.max(0, d.collectable - amount);
        u.balance -= amount;
        return new Result(true, "Collected " + Store.money(amount) + " for over-due " + d.id + ", " + Store.money(d.collectable) + " left");
    }

    private Result creditRequest(User u, String amountText, String remark) {
        double amount = parseAmount(amountText);
        if (amount <= 0) {
            return new Result(false, "Invalid amount");
        }
        Store.CreditRequest c = new Store.CreditRequest();
        c.id = store.nextId(); c.userId = u.id; c.amount = Store.money(amount); c.remark = remark; c.created = Store.now();
        store.creditRequests.add(c);
        return new Result(true, "Credit limit request " + c.id + " of " + c.amount + " received");
    }

    /** "SMS <customer mobile> <hex(pin ids joined by |)> <nonce> <1 = send the vouchers by SMS>": a voucher sale. */
    private Result sale(User u, List<String> a) {
        String ids = a.size() > 1 ? plain(a.get(1)) : null;
        if (a.isEmpty() || ids == null) {
            return new Result(false, "The sale could not be read");
        }
        Sale s = new Sale();
        s.ref = "S" + store.nextId(); s.userId = u.id; s.mobile = a.get(0); s.time = Store.now();
        List<Pin> mine = store.pinsOfUser(u);
        for (String id : ids.split("\\|")) {
            Pin found = null;
            for (Pin pin : mine) {
                found = pin.id.equals(id.trim()) ? pin : found;
            }
            if (found == null || !found.saleRef.isEmpty()) {
                return new Result(false, "Voucher " + id + " is not yours to sell");
            }
            s.pins.add(found);
        }
        StringBuilder text = new StringBuilder();
        for (Pin pin : s.pins) {
            store.markUsed(pin, s.ref);
            text.append(store.operators.get(pin.operatorId).title).append(' ').append(pin.amount).append(": PIN ")
                    .append(Store.printPin(pin.pin)).append(" S/N ").append(pin.serial).append('\n');
        }
        store.sales.put(s.ref, s);
        if (a.size() > 3 && a.get(3).equals("1")) {
            sms(s.mobile, text.toString().trim());
            return new Result(true, "Vouchers sent to " + s.mobile + " (sale " + s.ref + ")");
        }
        return new Result(true, "Sale " + s.ref + " recorded");
    }
}
