/*
 * Stand-in for the company's server (which can't be had here): its data. Everything lives in memory, starts from
 * the seed file beside this class (seed.txt) and changes as the app uses it. StubServer reads and writes it.
 */
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class Store {

    static class User {
        String id, username, password, posKey, parentId, name, firm, email, mobile, address, currency, isPosUser, planId;
        boolean keyLocked, salesManager, mustChangePassword;
        double balance, creditLimit;
        String fcmToken = "", activeStatus = "1", activationRequestStatus = "0";
    }

    static class Operator {
        String id, title, code, instruction, description, commissionText;
        double commission;
        int minLength, maxLength;
        final List<Denomination> denominations = new ArrayList<>();
    }

    static class Denomination {
        String id, operatorId, price;
        int maxQty, minQty;
    }

    /** A voucher pin: in stock (order ""), assigned to an order, or used (sold / reported used). */
    static class Pin {
        String id, operatorId, amount, serial, pin, batch, validity, orderNumber = "", usedAt = "", saleRef = "";
        boolean used;
    }

    static class OrderLine {
        Denomination denomination;
        int qty;
    }

    static class Order {
        String number, ref, customerId, placedBy, status, downloadStatus, remark, created;
        double collected;
        final List<OrderLine> lines = new ArrayList<>();
    }

    static class FundRequest {
        String id, userId, amount, remark, bankerId, status = "PENDING", statusNote = "", created, fundDatetime = "";
    }

    static class CreditRequest {
        String id, userId, amount, remark, created, status = "PENDING";
    }

    static class Overdue {
        String id, userId, managerId, dueDate, orderNumber;
        double amount, collectable;
    }

    static class Banker {
        String id, userId, bankId, branchId, accNumber, accName, ifsc, micr = "", branchName = "";
    }

    static class Topup {
        String id, userId, operatorId, amount, mobile, status, time, operatorTxn;
    }

    static class Sale {
        String ref, userId, mobile, time;
        final List<Pin> pins = new ArrayList<>();
    }

    final Map<String, String> config = new LinkedHashMap<>();
    final Map<String, String> ranks = new LinkedHashMap<>();
    final Map<String, String[]> plans = new LinkedHashMap<>();          // id -> [rank id, name]
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Operator> operators = new LinkedHashMap<>();
    final Map<String, Denomination> denominations = new LinkedHashMap<>();
    final List<Pin> pins = new ArrayList<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final Map<String, String[]> banks = new LinkedHashMap<>();          // id -> [name, description]
    final Map<String, String[]> branches = new LinkedHashMap<>();       // id -> [bank id, address, ifsc]
    final Map<String, Banker> bankers = new LinkedHashMap<>();
    final Map<String, Overdue> overdues = new LinkedHashMap<>();
    final List<String[]> notifications = new ArrayList<>();             // [id, user id, title, message, url, created]
    final List<String[]> vmns = new ArrayList<>();                      // [id, number, message variable, mobile variable]
    final Map<String, FundRequest> fundRequests = new LinkedHashMap<>();
    final List<CreditRequest> creditRequests = new ArrayList<>();
    final List<Topup> topups = new ArrayList<>();
    final Map<String, Sale> sales = new LinkedHashMap<>();
    final Map<String, String> otps = new LinkedHashMap<>();             // "<username>|<target>" -> otp
    final List<String[]> outbox = new ArrayList<>();                    // SMS "sent": [to, text]
    final Random random = new SecureRandom();
    private int sequence = 1000;

    /** Reads the seed: one record a line, fields split by "|". */
    static Store load(Path seed) throws IOException {
        Store s = new Store();
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "config": s.config.put(f[1], f[2]); break;
                case "rank": s.ranks.put(f[1], f[2]); break;
                case "plan": s.plans.put(f[1], new String[]{f[2], f[3]}); break;
                case "user": s.addUser(f); break;
                case "operator": s.addOperator(f); break;
                case "denomination": s.addDenomination(f); break;
                case "pins": s.addPins(f); break;
                case "order": s.addOrder(f); break;
                case "bank": s.banks.put(f[1], new String[]{f[2], f[3]}); break;
                case "branch": s.branches.put(f[1], new String[]{f[2], f[3], f[4]}); break;
                case "banker": s.addBanker(f); break;
                case "overdue": s.addOverdue(f); break;
                case "notification": s.notifications.add(new String[]{f[1], f[2], f[3], f[4], f[5], f[6]}); break;
                case "vmn": s.vmns.add(new String[]{f[1], f[2], f[3], f[4]}); break;
                default: throw new IOException("unknown seed record: " + line);
            }
        }
        return s;
    }

    private void addUser(String[] f) {
        User u = new User();
        u.id = f[1]; u.username = f[2]; u.password = f[3]; u.posKey = f[4]; u.keyLocked = f[5].equals("1");
        u.parentId = f[6]; u.salesManager = f[7].equals("true"); u.name = f[8]; u.firm = f[9]; u.email = f[10];
        u.mobile = f[11]; u.address = f[12]; u.currency = f[13]; u.balance = Double.parseDouble(f[14]);
        u.creditLimit = Double.parseDouble(f[15]); u.isPosUser = f[16]; u.planId = f[17];
        u.mustChangePassword = f[18].equals("1");
        users.put(u.id, u);
    }

    private void addOperator(String[] f) {
        Operator o = new Operator();
        o.id = f[1]; o.title = f[2]; o.code = f[3]; o.instruction = f[4]; o.commissionText = f[5]; o.commission = Double.parseDouble(f[5]);
        o.minLength = Integer.parseInt(f[6]); o.maxLength = Integer.parseInt(f[7]); o.description = f[8];
        operators.put(o.id, o);
    }

    private void addDenomination(String[] f) {
        Denomination d = new Denomination();
        d.id = f[1]; d.operatorId = f[2]; d.price = f[3]; d.maxQty = Integer.parseInt(f[4]); d.minQty = Integer.parseInt(f[5]);
        denominations.put(d.id, d);
        operators.get(d.operatorId).denominations.add(d);
    }

    private void addPins(String[] f) {
        int count = Integer.parseInt(f[3]);
        long serial = Long.parseLong(f[4]);
        for (int i = 0; i < count; i++, serial++) {
            Random r = new Random(serial);
            StringBuilder pin = new StringBuilder();
            for (int k = 0; k < 14; k++) {
                pin.append(r.nextInt(10));
            }
            Pin p = new Pin();
            p.id = String.valueOf(pins.size() + 1); p.operatorId = f[1]; p.amount = f[2]; p.serial = String.valueOf(serial);
            p.pin = pin.toString(); p.batch = f[5]; p.validity = f[6];
            pins.add(p);
        }
    }

    private void addOrder(String[] f) {
        Order o = new Order();
        o.number = f[1]; o.ref = f[2]; o.customerId = f[3]; o.placedBy = f[3]; o.status = "P"; o.downloadStatus = f[5];
        for (String part : f[6].split(",")) {
            String[] x = part.split(":");
            OrderLine l = new OrderLine();
            l.denomination = denominations.get(x[1]);
            l.qty = Integer.parseInt(x[2]);
            o.lines.add(l);
        }
        o.collected = f[7].isEmpty() ? net(o) : Double.parseDouble(f[7]);
        o.remark = f[8]; o.created = f[9];
        orders.put(o.ref, o);
        if (f[4].equals("A")) {
            if (!assignPins(o)) {
                throw new IllegalStateException("not enough pin stock for seed order " + o.number);
            }
            o.status = "A";
        } else {
            o.status = f[4];
        }
    }

    private void addBanker(String[] f) {
        Banker b = new Banker();
        b.id = f[1]; b.userId = f[2]; b.bankId = f[3]; b.branchId = f[4]; b.accNumber = f[5]; b.accName = f[6];
        b.ifsc = branches.containsKey(b.branchId) ? branches.get(b.branchId)[2] : "";
        bankers.put(b.id, b);
    }

    private void addOverdue(String[] f) {
        Overdue o = new Overdue();
        o.id = f[1]; o.userId = f[2]; o.managerId = f[3]; o.amount = Double.parseDouble(f[4]);
        o.collectable = Double.parseDouble(f[5]); o.dueDate = f[6]; o.orderNumber = f[7];
        overdues.put(o.id, o);
    }

    // ---- helpers used by the server -----------------------------------------------------------------

    User login(String username, String password) {
        User u = byUsername(username);
        return u != null && u.password.equals(password) ? u : null;
    }

    User byUsername(String username) {
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(username == null ? "" : username.trim())) {
                return u;
            }
        }
        return null;
    }

    User byMobile(String mobile) {
        for (User u : users.values()) {
            if (mobile != null && !mobile.isEmpty() && u.mobile.equals(mobile.trim())) {
                return u;
            }
        }
        return null;
    }

    User byPosKey(String key) {
        for (User u : users.values()) {
            if (key != null && !key.isEmpty() && u.posKey.equals(key)) {
                return u;
            }
        }
        return null;
    }

    Operator operatorByCode(String code) {
        for (Operator o : operators.values()) {
            if (o.code.equalsIgnoreCase(code)) {
                return o;
            }
        }
        return null;
    }

    /** The user himself, then the users whose parent he is. */
    List<User> selfAndDownline(User me) {
        List<User> list = new ArrayList<>();
        list.add(me);
        for (User u : users.values()) {
            if (u.parentId.equals(me.id) && !u.id.equals(me.id)) {
                list.add(u);
            }
        }
        return list;
    }

    String nextId() {
        return String.valueOf(++sequence);
    }

    String newOrderNumber() {
        String n;
        do {
            n = "ORD" + nextId();
        } while (pinsOf(n) > 0 || orderByNumber(n) != null);
        return n;
    }

    Order orderByNumber(String number) {
        for (Order o : orders.values()) {
            if (o.number.equals(number)) {
                return o;
            }
        }
        return null;
    }

    private int pinsOf(String number) {
        int n = 0;
        for (Pin p : pins) {
            n += p.orderNumber.equals(number) ? 1 : 0;
        }
        return n;
    }

    String newPosKey() {
        return "PK" + Long.toString(Math.abs(random.nextLong()), 36).toUpperCase(Locale.ROOT);
    }

    String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    static String money(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }

    static double total(OrderLine l) {
        return Double.parseDouble(l.denomination.price) * l.qty;
    }

    /** Gross amount less each operator's commission, truncated to cents as the app computes it. */
    double net(Order o) {
        Map<String, Double> byOperator = new LinkedHashMap<>();
        for (OrderLine l : o.lines) {
            byOperator.merge(l.denomination.operatorId, total(l), Double::sum);
        }
        double net = 0;
        for (Map.Entry<String, Double> e : byOperator.entrySet()) {
            double gross = e.getValue();
            net += Math.floor(100 * (gross - operators.get(e.getKey()).commission * gross / 100) + 1e-6) / 100;
        }
        return net;
    }

    static double gross(Order o) {
        double t = 0;
        for (OrderLine l : o.lines) {
            t += total(l);
        }
        return t;
    }

    static int quantity(Order o) {
        int q = 0;
        for (OrderLine l : o.lines) {
            q += l.qty;
        }
        return q;
    }

    List<Pin> pinsOf(Order o) {
        List<Pin> list = new ArrayList<>();
        for (Pin p : pins) {
            if (p.orderNumber.equals(o.number)) {
                list.add(p);
            }
        }
        return list;
    }

    /** Takes the order's pins out of the stock; false (and nothing taken) when the stock is short. */
    boolean assignPins(Order o) {
        List<Pin> chosen = new ArrayList<>();
        for (OrderLine l : o.lines) {
            int need = l.qty;
            for (Pin p : pins) {
                if (need > 0 && p.orderNumber.isEmpty() && !p.used && !chosen.contains(p)
                        && p.operatorId.equals(l.denomination.operatorId) && p.amount.equals(l.denomination.price)) {
                    chosen.add(p);
                    need--;
                }
            }
            if (need > 0) {
                return false;
            }
        }
        for (Pin p : chosen) {
            p.orderNumber = o.number;
        }
        return true;
    }

    /** Pins handed to a user's orders. */
    List<Pin> pinsOfUser(User u) {
        List<Pin> list = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.customerId.equals(u.id)) {
                list.addAll(pinsOf(o));
            }
        }
        return list;
    }

    void markUsed(Pin p, String saleRef) {
        if (!p.used) {
            p.used = true;
            p.usedAt = now();
        }
        if (saleRef != null) {
            p.saleRef = saleRef;
        }
    }

    static String printPin(String pin) {
        return pin.replaceAll("(.{4})(?!$)", "$1 ");
    }

    // ---- read-only views for tests ------------------------------------------------------------------

    /** The user's balance, or null if there is no such user. */
    public synchronized String balance(String username) {
        User u = byUsername(username);
        return u == null ? null : money(u.balance);
    }

    /** The user's profile: name, firm, email, mobile, address, password, pos_key, must_change_password. */
    public synchronized Map<String, String> profile(String username) {
        User u = byUsername(username);
        if (u == null) {
            return Collections.emptyMap();
        }
        Map<String, String> m = new LinkedHashMap<>();
        m.put("id", u.id); m.put("name", u.name); m.put("firm", u.firm); m.put("email", u.email); m.put("mobile", u.mobile);
        m.put("address", u.address); m.put("password", u.password); m.put("pos_key", u.posKey);
        m.put("must_change_password", String.valueOf(u.mustChangePassword));
        return m;
    }

    /** Orders by app reference: [order number, customer username, status, download status, net amount, pin count]. */
    public synchronized Map<String, List<String>> orders() {
        Map<String, List<String>> m = new LinkedHashMap<>();
        for (Order o : orders.values()) {
            m.put(o.ref, List.of(o.number, users.get(o.customerId).username, o.status, o.downloadStatus,
                    money(net(o)), String.valueOf(pinsOf(o).size())));
        }
        return m;
    }

    /** Fund requests by id: [username, amount, status, remark]. */
    public synchronized Map<String, List<String>> fundRequests() {
        Map<String, List<String>> m = new LinkedHashMap<>();
        for (FundRequest f : fundRequests.values()) {
            m.put(f.id, List.of(users.get(f.userId).username, f.amount, f.status, f.remark));
        }
        return m;
    }

    /** Serial numbers of the pins marked used. */
    public synchronized List<String> usedPinSerials() {
        List<String> list = new ArrayList<>();
        for (Pin p : pins) {
            if (p.used) {
                list.add(p.serial);
            }
        }
        return list;
    }

    /** The OTP last generated for that user (null if none is pending), as the SMS centre delivered it. */
    public synchronized String otp(String username) {
        String found = null;
        for (Map.Entry<String, String> e : otps.entrySet()) {
            if (e.getKey().startsWith(username + "|")) {
                found = e.getValue();
            }
        }
        return found;
    }

    /** The server's SMS numbers (VMNs). */
    public synchronized List<String> vmnNumbers() {
        List<String> list = new ArrayList<>();
        for (String[] v : vmns) {
            list.add(v[1]);
        }
        return list;
    }

    /** Credit-limit requests: "username amount remark". */
    public synchronized List<String> creditRequests() {
        List<String> list = new ArrayList<>();
        for (CreditRequest c : creditRequests) {
            list.add(users.get(c.userId).username + " " + c.amount + " " + c.remark);
        }
        return list;
    }

    /** The SMS the server sent: [to, text]. */
    public synchronized List<String[]> outbox() {
        return new ArrayList<>(outbox);
    }
}
