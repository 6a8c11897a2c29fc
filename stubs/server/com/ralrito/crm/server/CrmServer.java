// Stands in for the CRM server: JDK HttpServer on 127.0.0.1, in-memory store seeded from stubs/server/seed.json.
package com.ralrito.crm.server;

import com.android.core.lib.util.DesKit;
import com.ralrito.crm.util.UrlUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's server. {@code CrmServer.start()}, {@code url()}, {@code stop()}; tests read SMS codes with
 * {@link #smsCode(String)} and stored state with {@link #records(String)} / {@link #file(String)}.
 * Every request is signed like CustomRequestParams signs it; replies are {code, message, data}.
 */
public class CrmServer {
    static final Charset UTF8 = Charset.forName("UTF-8");
    static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    interface Route {
        JSONObject handle(Req r) throws Exception;
    }

    /** One request: decoded params, uploaded files and the session's user and employee. */
    static class Req {
        String path;
        final Map<String, String> p = new LinkedHashMap<String, String>();
        final Map<String, byte[]> files = new HashMap<String, byte[]>();
        String token;
        JSONObject user = new JSONObject();
        JSONObject emp = new JSONObject();

        String get(String key) {
            String v = p.get(key);
            return v == null || "null".equals(v) ? "" : v.trim();
        }

        String me() {
            return emp.optString("EMPID");
        }

        String tid() {
            return emp.optString("TENANTID");
        }
    }

    final Store db;
    final Map<String, Route> routes = new HashMap<String, Route>();
    final Map<String, Boolean> needsSession = new HashMap<String, Boolean>();
    final Map<String, String[]> sessions = new HashMap<String, String[]>();
    final Map<String, String> codes = new HashMap<String, String>();
    final Map<String, String> lastCodes = new HashMap<String, String>();
    final Random random = new Random();
    private HttpServer http;
    private String url;

    CrmServer(JSONObject seed) {
        db = new Store(seed);
        new AccountApi(this);
        new VisitApi(this);
        new CrmApi(this);
        new InfoApi(this);
    }

    // ---------------------------------------------------------------- public API for tests

    public static CrmServer start() {
        try {
            CrmServer server = new CrmServer(loadSeed());
            server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            final CrmServer s = server;
            server.http.createContext("/", new com.sun.net.httpserver.HttpHandler() {
                @Override
                public void handle(HttpExchange ex) {
                    s.serve(ex);
                }
            });
            server.http.start();
            server.url = "http://127.0.0.1:" + server.http.getAddress().getPort();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("CRM stub server did not start", e);
        }
    }

    private int requests;

    public String url() {
        return url;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    /** The last SMS code this server made for the phone (any purpose), or null. */
    public synchronized String smsCode(String phone) {
        return lastCodes.get(phone);
    }

    /** Copies of the stored records of a kind (a seed.json table name, e.g. "users", "visits", "feedback"). */
    public synchronized List<JSONObject> records(String kind) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject r : db.all(kind)) {
            try {
                out.add(new JSONObject(r.toString()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return out;
    }

    /** Stores one more record of a kind, as the seed would hold it (for a test that needs more than the seed). */
    public synchronized void add(String kind, JSONObject record) {
        db.add(kind, record);
    }

    /** How many requests this server has answered. */
    public synchronized int requests() {
        return requests;
    }

    /** The bytes uploaded under an image name (the imageName of /upload/headImg), or null. */
    public synchronized byte[] file(String name) {
        return db.files.get(name);
    }

    // ---------------------------------------------------------------- request handling

    void on(String path, boolean session, Route route) {
        routes.put(path, route);
        needsSession.put(path, session);
    }

    synchronized void serve(HttpExchange ex) {
        requests++;
        int status = 200;
        byte[] out;
        String type = "application/json;charset=UTF-8";
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith(AccountApi.FILE_PATH)) {
                out = db.files.get(path.substring(AccountApi.FILE_PATH.length()));
                if (out == null) {
                    status = 404;
                    out = new byte[0];
                }
                type = "image/jpeg";
            } else {
                status = routes.containsKey(path) ? 200 : 404;
                out = answer(ex, path).toString().getBytes(UTF8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = fail(500, "服务器错误：" + e).toString().getBytes(UTF8);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ex.close();
    }

    private JSONObject answer(HttpExchange ex, String path) throws Exception {
        Req r = new Req();
        r.path = path;
        String rawQuery = ex.getRequestURI().getRawQuery();
        byte[] body = readAll(ex.getRequestBody());
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        List<String[]> urlPairs = pairs(rawQuery);
        List<String[]> bodyPairs = new ArrayList<String[]>();
        boolean multipart = contentType != null && contentType.toLowerCase().startsWith("multipart/form-data");
        if (multipart) {
            multipart(body, contentType.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"), bodyPairs, r.files);
        } else {
            bodyPairs = pairs(new String(body, UTF8));
        }
        for (String[] kv : urlPairs) {
            r.p.put(kv[0], decode(kv[1]));
        }
        for (String[] kv : bodyPairs) {
            r.p.put(kv[0], multipart ? kv[1] : decode(kv[1]));
        }
        Route route = routes.get(path);
        if (route == null) {
            return fail(404, "接口不存在：" + path);
        }
        boolean legacy = path.startsWith("/a/");
        if (r.p.containsKey("__sign__") || !legacy) {
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + path;
            String signed;
            if (multipart) {
                StringBuilder sb = new StringBuilder();
                for (String[] kv : bodyPairs) {
                    if (!"__sign__".equals(kv[0])) {
                        sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(kv[0], "UTF-8"))
                                .append('=').append(URLEncoder.encode(kv[1], "UTF-8"));
                    }
                }
                signed = base + (rawQuery == null ? "" : "?" + rawQuery) + "?" + sb;
            } else if (bodyPairs.isEmpty()) {
                signed = base + "?" + withoutSign(rawQuery);
            } else {
                signed = base + (rawQuery == null ? "" : "?" + rawQuery) + "?" + withoutSign(new String(body, UTF8));
            }
            String sign = UrlUtil.getApiSign(UrlUtil.url2map(signed));
            if (!r.get("__sign__").equals(sign)) {
                return fail(-9998, "签名错误");
            }
        }
        r.token = r.get("__token__");
        String[] session = sessions.get(r.token);
        if (session != null) {
            r.user = db.find("users", "USERID", session[0]);
            JSONObject emp = db.find("employees", "EMPID", session[1]);
            r.emp = emp == null ? new JSONObject() : emp;
        }
        if (needsSession.get(path) && (session == null || r.user == null)) {
            return fail(legacy ? -1 : -9999, "登录已过期，请重新登录");
        }
        if (r.user == null) {
            r.user = new JSONObject();
        }
        return route.handle(r);
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    static List<String[]> pairs(String raw) {
        List<String[]> list = new ArrayList<String[]>();
        if (raw == null || raw.isEmpty()) {
            return list;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            list.add(eq < 0 ? new String[]{pair, ""} : new String[]{pair.substring(0, eq), pair.substring(eq + 1)});
        }
        return list;
    }

    static String withoutSign(String raw) {
        StringBuilder sb = new StringBuilder();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (!pair.isEmpty() && !pair.startsWith("__sign__=") && !pair.equals("__sign__")) {
                sb.append(sb.length() == 0 ? "" : "&").append(pair);
            }
        }
        return sb.toString();
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static void multipart(byte[] body, String boundary, List<String[]> fields, Map<String, byte[]> files) {
        String s = new String(body, LATIN1);
        String delim = "--" + boundary;
        int pos = s.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (s.startsWith("--", start)) {
                break;
            }
            start += 2;
            int next = s.indexOf("\r\n" + delim, start);
            int headerEnd = s.indexOf("\r\n\r\n", start);
            if (next < 0 || headerEnd < 0) {
                break;
            }
            String headers = s.substring(start, headerEnd);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next);
            String name = headerAttr(headers, "name");
            String fileName = headerAttr(headers, "filename");
            if (fileName != null) {
                files.put(name, content);
            } else if (name != null) {
                fields.add(new String[]{name, new String(content, UTF8)});
            }
            pos = next + 2;
        }
    }

    private static String headerAttr(String headers, String attr) {
        Matcher m = Pattern.compile("[;\\s]" + attr + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    // ---------------------------------------------------------------- sessions and codes

    String newSession(JSONObject user, JSONObject emp) {
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(System.nanoTime());
        sessions.put(token, new String[]{user.optString("USERID"), emp == null ? "" : emp.optString("EMPID")});
        return token;
    }

    String makeCode(String purpose, String phone) {
        String code = String.valueOf(100000 + random.nextInt(900000));
        codes.put(purpose + ":" + phone, code);
        lastCodes.put(phone, code);
        return code;
    }

    boolean codeMatches(String purpose, String phone, String code) {
        return !code.isEmpty() && code.equals(codes.get(purpose + ":" + phone));
    }

    String fileUrl(String name) {
        return url + AccountApi.FILE_PATH + name;
    }

    static String password(String desText) {
        return desText.isEmpty() ? "" : DesKit.decode(desText);
    }

    // ---------------------------------------------------------------- shared views of the store

    JSONObject emp(String empId) {
        return db.find("employees", "EMPID", empId);
    }

    JSONObject account(String id) {
        return db.find("accounts", "ACCOUNTID", id);
    }

    JSONObject tenant(String tid) {
        return db.find("tenants", "TENANTID", tid);
    }

    List<JSONObject> ofTenant(String kind, Req r) {
        return db.where(kind, "TENANTID", r.tid());
    }

    boolean isAdmin(JSONObject emp) {
        String id = s(emp, "EMPID");
        return emp != null && (emp.optBoolean("ISADMIN") || (!id.isEmpty() && id.equals(s(tenant(s(emp, "TENANTID")), "CREATEDBY"))));
    }

    /** An employee with the names of its org, unit and position. */
    JSONObject empView(JSONObject e) {
        JSONObject org = db.find("orgs", "ORGID", s(e, "ORGID"));
        JSONObject unit = db.find("orgUnits", "ORGUNITID", s(e, "ORGUNITID"));
        JSONObject pos = db.find("positions", "POSITIONID", s(e, "POSITIONID"));
        return put(pick(e, "EMPID", "FULLNAME", "NICKNAME", "MOBILE", "WECHAT", "AVATAR", "HXUSER", "ORGID",
                "ORGUNITID", "POSITIONID", "TENANTID"), "MOB", s(e, "MOBILE"), "empImg", s(e, "AVATAR"),
                "EMPNAME", s(e, "FULLNAME"), "ORGNAME", s(org, "ORGNAME"), "SHORTNAME", s(org, "SHORTNAME"),
                "ORGUNITNAME", s(unit, "ORGUNITNAME"), "POSITIONNAME", s(pos, "POSITIONNAME"));
    }

    JSONObject accView(JSONObject a) {
        return pick(a, "ACCOUNTID", "ACCOUNTNAME", "ADDRESS", "LAT", "LON", "NOTE");
    }

    /** A contact (doctor) with its account, department and position names. */
    JSONObject conView(JSONObject c) {
        return put(pick(c, "CONTACTID", "FULLNAME", "MOBILE", "NOTE", "ACCOUNTID", "ACCDEPTID", "SYSCODEVALUEID"),
                "ACCOUNTNAME", s(account(s(c, "ACCOUNTID")), "ACCOUNTNAME"),
                "ACCDEPTCNNAME", s(db.find("accDepts", "ACCDEPTID", s(c, "ACCDEPTID")), "ACCDEPTCNNAME"),
                "SYSCODEVALUECNNAME", s(db.find("contactPositions", "SYSCODEVALUEID", s(c, "SYSCODEVALUEID")), "SYSCODEVALUECNNAME"));
    }

    /** The visit sheet (sign in/out, subject, address, note) of an employee at a customer on a day. */
    JSONObject sheet(String empId, String accountId, String day) {
        for (JSONObject w : db.where("visitSheets", "EMPID", empId)) {
            if (s(w, "ACCOUNTID").equals(accountId) && s(w, "VISITDATE").equals(day)) {
                return w;
            }
        }
        return null;
    }

    JSONObject matView(String id) {
        return pick(db.find("varieties", "MATCATALOGID", id), "MATCATALOGID", "MATCATALOGCNNAME");
    }

    // ---------------------------------------------------------------- replies and JSON helpers

    static JSONObject ok(Object data) {
        return ok("操作成功", data);
    }

    static JSONObject ok(String message, Object data) {
        return o("code", 200, "message", message, "data", data);
    }

    static JSONObject fail(int code, String message) {
        return o("code", code, "message", message, "data", new JSONObject());
    }

    /** A JSON object from key/value pairs; a null value is stored as "". */
    static JSONObject o(Object... kv) {
        JSONObject obj = new JSONObject();
        try {
            for (int i = 0; i + 1 < kv.length; i += 2) {
                obj.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return obj;
    }

    static JSONObject put(JSONObject obj, Object... kv) {
        try {
            for (int i = 0; i + 1 < kv.length; i += 2) {
                obj.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return obj;
    }

    /** A copy of the named fields of a record; a missing field becomes "". */
    static JSONObject pick(JSONObject r, String... keys) {
        JSONObject obj = new JSONObject();
        for (String k : keys) {
            put(obj, k, r == null ? "" : r.opt(k));
        }
        return obj;
    }

    static String s(JSONObject r, String key) {
        if (r == null) {
            return "";
        }
        Object v = r.opt(key);
        return v == null || v == JSONObject.NULL ? "" : String.valueOf(v);
    }

    static JSONArray arr(List<JSONObject> list) {
        JSONArray a = new JSONArray();
        for (JSONObject o : list) {
            a.put(o);
        }
        return a;
    }

    static List<String> strings(JSONArray a) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; a != null && i < a.length(); i++) {
            list.add(a.optString(i));
        }
        return list;
    }

    /** "a,b," style id lists. */
    static JSONArray ids(String csv) {
        JSONArray a = new JSONArray();
        for (String id : csv.split(",")) {
            if (!id.trim().isEmpty()) {
                a.put(id.trim());
            }
        }
        return a;
    }

    static boolean has(String hay, String needle) {
        return needle == null || needle.isEmpty() || (hay != null && hay.toLowerCase().contains(needle.toLowerCase()));
    }

    static <T> List<T> page(List<T> list, String pn, String ps, int defaultSize) {
        int page = Math.max(1, toInt(pn, 1));
        int size = Math.max(1, toInt(ps, defaultSize));
        int from = Math.min(list.size(), (page - 1) * size);
        return new ArrayList<T>(list.subList(from, Math.min(list.size(), from + size)));
    }

    static int toInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    static double toDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    /** Metres between two points (haversine). */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        return com.baidu.mapapi.utils.DistanceUtil.getDistance(new com.baidu.mapapi.model.LatLng(lat1, lon1),
                new com.baidu.mapapi.model.LatLng(lat2, lon2));
    }

    static void sortBy(List<JSONObject> list, final String key, final boolean descending) {
        Collections.sort(list, new java.util.Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int c = s(a, key).compareTo(s(b, key));
                return descending ? -c : c;
            }
        });
    }

    // ---------------------------------------------------------------- dates

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String shiftDay(String day, int days) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            Calendar c = Calendar.getInstance();
            c.setTime(f.parse(day));
            c.add(Calendar.DAY_OF_MONTH, days);
            return f.format(c.getTime());
        } catch (Exception e) {
            return day;
        }
    }

    /** "2024-3-5", "2024.03.05 ..." or "" (today) as yyyy-MM-dd. */
    static String day(String text) {
        if (text == null || text.trim().isEmpty()) {
            return today();
        }
        Matcher m = Pattern.compile("(\\d{4})\\D(\\d{1,2})\\D(\\d{1,2})").matcher(text);
        return m.find() ? String.format("%s-%02d-%02d", m.group(1), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3))) : text.trim();
    }

    /** A date and time in any of the app's forms as "yyyy-MM-dd HH:mm" (or with ":ss"); "" when there is none. */
    static String dateTime(String text, boolean seconds) {
        Matcher m = Pattern.compile("(\\d{4})\\D(\\d{1,2})\\D(\\d{1,2})(?:\\D+(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2}))?)?")
                .matcher(text == null ? "" : text);
        if (!m.find()) {
            return "";
        }
        String v = String.format("%s-%02d-%02d %02d:%02d", m.group(1), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
                m.group(5) == null ? 0 : Integer.parseInt(m.group(5)));
        return seconds ? v + String.format(":%02d", m.group(6) == null ? 0 : Integer.parseInt(m.group(6))) : v;
    }

    // ---------------------------------------------------------------- seed

    static JSONObject loadSeed() throws Exception {
        File f = new File("stubs/server/seed.json");
        if (!f.isFile()) {
            File dir = new File(CrmServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            while (dir != null && !new File(dir, "stubs/server/seed.json").isFile()) {
                dir = dir.getParentFile();
            }
            if (dir == null) {
                throw new IllegalStateException("stubs/server/seed.json not found");
            }
            f = new File(dir, "stubs/server/seed.json");
        }
        String text = new String(Files.readAllBytes(f.toPath()), UTF8);
        Matcher m = Pattern.compile("\\{today([+-]\\d+)?\\}").matcher(text);
        StringBuffer sb = new StringBuffer();
        String today = today();
        while (m.find()) {
            int shift = m.group(1) == null ? 0 : Integer.parseInt(m.group(1).replace("+", ""));
            m.appendReplacement(sb, shiftDay(today, shift));
        }
        m.appendTail(sb);
        return new JSONObject(sb.toString());
    }

    /** The in-memory tables: one list of JSON records per seed.json table, plus uploaded files. */
    static class Store {
        final Map<String, List<JSONObject>> tables = new HashMap<String, List<JSONObject>>();
        final Map<String, byte[]> files = new HashMap<String, byte[]>();
        final JSONObject config;
        private int seq = 1000;

        Store(JSONObject seed) {
            JSONObject cfg = seed.optJSONObject("config");
            config = cfg == null ? new JSONObject() : cfg;
            Iterator<String> keys = seed.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                JSONArray a = seed.optJSONArray(k);
                for (int i = 0; a != null && i < a.length(); i++) {
                    all(k).add(a.optJSONObject(i));
                }
            }
        }

        List<JSONObject> all(String kind) {
            List<JSONObject> list = tables.get(kind);
            if (list == null) {
                list = new ArrayList<JSONObject>();
                tables.put(kind, list);
            }
            return list;
        }

        JSONObject find(String kind, String key, String value) {
            for (JSONObject r : all(kind)) {
                if (!value.isEmpty() && value.equals(s(r, key))) {
                    return r;
                }
            }
            return null;
        }

        List<JSONObject> where(String kind, String key, String value) {
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject r : all(kind)) {
                if (value.equals(s(r, key))) {
                    list.add(r);
                }
            }
            return list;
        }

        JSONObject add(String kind, JSONObject r) {
            all(kind).add(r);
            return r;
        }

        int removeWhere(String kind, String key, String value) {
            int n = 0;
            for (Iterator<JSONObject> it = all(kind).iterator(); it.hasNext(); ) {
                if (value.equals(s(it.next(), key))) {
                    it.remove();
                    n++;
                }
            }
            return n;
        }

        String id(String prefix) {
            return prefix + (++seq);
        }
    }
}
