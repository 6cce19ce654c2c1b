/* Stand-in for the app's backend (none can be had): an HTTP server on 127.0.0.1:8360 that keeps its data in
   memory, loaded from data.json on each start. Each module class named in MODULES registers its endpoints
   in a static register(), which also resets that module's own state. */
package backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {
    public static final int PORT = 8360;
    public static final String BASE = "http://127.0.0.1:" + PORT + "/";
    /** 模块类（同包），启动时调用各自的 static register() */
    static final String[] MODULES = {"Accounts", "Favorites", "Common", "Questions", "Experts", "Media", "Business", "Hospitals", "Person"};

    public interface Handler { JSONObject handle(Req r) throws Exception; }

    /** 以 code/message 作答的失败（500 参数问题，510 登录失效） */
    public static class Fail extends RuntimeException {
        final String code;
        public Fail(String code, String message) { super(message); this.code = code; }
    }

    public static class Upload { public String name, filename, type; public byte[] data; }

    /** 一次请求：路径、参数（查询串、表单、multipart 文本项）、上传文件 */
    public static class Req {
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<String, String>();
        public final List<Upload> files = new ArrayList<Upload>();

        Req(HttpExchange ex, String path) throws IOException {
            this.path = path;
            form(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (ct.toLowerCase().startsWith("multipart/")) multipart(body, ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            else form(new String(body, "UTF-8"));
        }

        void form(String s) throws IOException {
            if (s == null) return;
            for (String kv : s.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                params.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }

        void multipart(byte[] b, String boundary) throws IOException {
            byte[] d = ("--" + boundary).getBytes("ISO-8859-1");
            int i = indexOf(b, d, 0);
            while (i >= 0) {
                int start = i + d.length + 2, next = indexOf(b, d, start);
                if (next < 0) break;
                int he = indexOf(b, "\r\n\r\n".getBytes("ISO-8859-1"), start);
                if (he < 0 || he > next) break;
                String head = new String(b, start, he - start, "UTF-8");
                byte[] data = Arrays.copyOfRange(b, he + 4, Math.max(he + 4, next - 2));
                String name = attr(head, "name"), fn = attr(head, "filename");
                if (fn == null) params.put(name, new String(data, "UTF-8"));
                else {
                    Upload u = new Upload();
                    u.name = name; u.filename = fn; u.data = data;
                    Matcher m = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(head);
                    u.type = m.find() ? m.group(1) : "application/octet-stream";
                    files.add(u);
                }
                i = next;
            }
        }

        /** 参数值（去首尾空白），没有时为 "" */
        public String p(String k) { String v = params.get(k); return v == null ? "" : v.trim(); }
        public boolean has(String k) { return params.containsKey(k); }
        /** 必填参数，空时以 500 和 msg 作答 */
        public String need(String k, String msg) { String v = p(k); if (v.isEmpty()) throw fail(msg); return v; }
        public int num(String k, int def) { try { return Integer.parseInt(p(k)); } catch (Exception e) { return def; } }
        public Upload file() { return files.isEmpty() ? null : files.get(0); }
    }

    static HttpServer server;
    static ExecutorService pool;
    static final Map<String, Handler> routes = new HashMap<String, Handler>();
    /** 全部数据：各表（JSONArray）及 config、pages 等，见 data.json */
    public static JSONObject db;
    public static final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /** 手机号 -> 最近一次短信验证码 */
    public static final Map<String, String> sms = new HashMap<String, String>();
    static long seq;
    static final Random rnd = new Random();

    public static void main(String[] args) throws Exception { start(); }

    /** 启动（已运行则先停止），数据重新从 data.json 载入 */
    public static synchronized void start() throws Exception {
        stop();
        Object old = System.getProperties().get("backend.server");
        if (old instanceof HttpServer) ((HttpServer) old).stop(0);
        db = load();
        files.clear(); sms.clear(); routes.clear(); seq = 0;
        for (String m : MODULES) Class.forName("backend." + m, true, Backend.class.getClassLoader()).getMethod("register").invoke(null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", Backend::serve);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.start();
        System.getProperties().put("backend.server", server);
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        System.getProperties().remove("backend.server");
        server = null;
    }

    public static void route(String path, Handler h) { routes.put(path, h); }

    static JSONObject load() throws Exception {
        File f = new File(System.getProperty("backend.data", "stubs/server/backend/data.json"));
        InputStream in = f.exists() ? new FileInputStream(f) : Backend.class.getResourceAsStream("data.json");
        return new JSONObject(new String(readAll(in), "UTF-8"));
    }

    static void serve(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8").trim().replaceAll("^/+", "");
            if (path.startsWith("files/")) {
                synchronized (Backend.class) { out = file(path.substring(6)); }
                if (out == null) { status = 404; out = new byte[0]; }
                else type = path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg" : path.endsWith(".html") ? "text/html; charset=utf-8" : path.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
                Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
                if (out != null && status == 200 && m.matches()) {
                    int a = (int) Math.min(Long.parseLong(m.group(1)), out.length), z = m.group(2).isEmpty() ? out.length - 1 : (int) Math.min(Long.parseLong(m.group(2)), out.length - 1);
                    ex.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + z + "/" + out.length);
                    status = 206;
                    out = Arrays.copyOfRange(out, a, Math.max(a, z + 1));
                }
            } else {
                Req r = new Req(ex, path);
                JSONObject reply;
                synchronized (Backend.class) {
                    Handler h = routes.get(path);
                    if (h == null) { status = 404; reply = reply("404", "接口不存在", ""); }
                    else try { reply = h.handle(r); } catch (Fail f) { reply = reply(f.code, f.getMessage(), ""); }
                }
                out = reply.toString().getBytes("UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = String.valueOf(e).getBytes("UTF-8");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(out.length));
            ex.sendResponseHeaders(status, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    // ---------- 作答 ----------

    public static JSONObject reply(String code, String message, Object data) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("code", code);
        o.put("message", message);
        o.put("data", data == null ? "" : data);
        return o;
    }

    public static JSONObject ok(String message, Object data) throws JSONException { return reply("200", message, data); }

    public static Fail fail(String message) { return new Fail("500", message); }

    /** 按 userId 取用户；请求带 token 时须与其当前 token 一致，否则 510 */
    public static JSONObject user(Req r) {
        JSONObject u = find("users", "uid", r.p("userId"));
        if (u == null || r.has("token") && (r.p("token").isEmpty() || !r.p("token").equals(u.optString("token"))))
            throw new Fail("510", "登录已失效，请重新登录");
        return u;
    }

    /** 按 page、pagesize（默认 10）取一页，空页以 500 作答 */
    public static JSONArray page(Req r, List<JSONObject> all) {
        int size = Math.max(1, r.num("pagesize", 10)), page = Math.max(1, r.num("page", 1));
        JSONArray a = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) a.put(all.get(i));
        if (a.length() == 0) throw fail(page == 1 ? "暂无数据" : "没有更多数据了");
        return a;
    }

    /** 按 "出键=源键 键 ..." 取字段成新对象，缺的为 "" */
    public static JSONObject pick(JSONObject src, String spec) throws JSONException {
        JSONObject o = new JSONObject();
        for (String s : spec.trim().split("\\s+")) {
            int i = s.indexOf('=');
            Object v = src.opt(i < 0 ? s : s.substring(i + 1));
            o.put(i < 0 ? s : s.substring(0, i), v == null ? "" : v);
        }
        return o;
    }

    // ---------- 数据 ----------

    public static JSONObject config() { return db.optJSONObject("config"); }

    public static List<JSONObject> rows(String table) {
        List<JSONObject> l = new ArrayList<JSONObject>();
        JSONArray a = db.optJSONArray(table);
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) l.add(a.optJSONObject(i));
        return l;
    }

    public static List<JSONObject> where(String table, String key, String val) {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject o : rows(table)) if (o.optString(key).equals(val)) l.add(o);
        return l;
    }

    public static JSONObject find(String table, String key, String val) {
        if (val == null || val.isEmpty()) return null;
        List<JSONObject> l = where(table, key, val);
        return l.isEmpty() ? null : l.get(0);
    }

    /** 存入一行：idKey 为空时取最大值加一，另记 seq（存入次序，data.json 中的行为 0）与 addtime */
    public static JSONObject insert(String table, JSONObject rec, String idKey) throws JSONException {
        if (!db.has(table)) db.put(table, new JSONArray());
        if (idKey != null && rec.optString(idKey).isEmpty()) {
            long max = 0;
            for (JSONObject o : rows(table)) max = Math.max(max, o.optLong(idKey));
            rec.put(idKey, String.valueOf(max + 1));
        }
        rec.put("seq", ++seq);
        if (!rec.has("addtime")) rec.put("addtime", now());
        db.getJSONArray(table).put(rec);
        return rec;
    }

    public static void delete(String table, JSONObject rec) {
        JSONArray a = db.optJSONArray(table);
        for (int i = a == null ? -1 : a.length() - 1; i >= 0; i--) if (a.opt(i) == rec) a.remove(i);
    }

    /** 新的在前 */
    public static List<JSONObject> newest(List<JSONObject> l) {
        Collections.sort(l, (a, b) -> Long.compare(b.optLong("seq"), a.optLong("seq")));
        return l;
    }

    public static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()); }

    // ---------- 短信 ----------

    public static void sendSms(String mobile) { sms.put(mobile, String.format("%06d", rnd.nextInt(1000000))); }

    /** 最近一次发给该手机号的验证码（测试用） */
    public static synchronized String lastSms(String mobile) { return sms.get(mobile); }

    public static void checkSms(String mobile, String code) {
        if (code.isEmpty()) throw fail("请输入验证码");
        if (!code.equals(sms.get(mobile))) throw fail("验证码错误");
    }

    // ---------- 文件 ----------

    public static String saveFile(Upload u) {
        String name = (++seq) + "_" + u.filename.replaceAll("[^A-Za-z0-9._-]", "");
        files.put(name, u.data);
        return BASE + "files/" + name;
    }

    /** 内容为 text 的二维码图片地址 */
    public static String qrUrl(String text) throws IOException { return BASE + "files/qr_" + URLEncoder.encode(text, "UTF-8") + ".png"; }

    /** 已存文件；qr_*.png 按名生成二维码，seed_*.png 生成单色占位图 */
    static byte[] file(String name) throws Exception {
        byte[] b = files.get(name);
        if (b == null && name.startsWith("qr_") && name.endsWith(".png")) {
            final BitMatrix m = new QRCodeWriter().encode(name.substring(3, name.length() - 4), BarcodeFormat.QR_CODE, 240, 240);
            b = png(240, (x, y) -> m.get(x, y) ? 0 : 0xFFFFFF);
        } else if (b == null && name.startsWith("seed_") && name.endsWith(".png")) {
            final int c = 0x404040 | (name.hashCode() & 0xBFBFBF);
            b = png(64, (x, y) -> c);
        }
        if (b != null) files.put(name, b);
        return b;
    }

    interface Pixel { int rgb(int x, int y); }

    static byte[] png(int size, Pixel p) throws IOException {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) img.setRGB(x, y, p.rgb(x, y));
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }

    // ---------- 小工具 ----------

    static String attr(String head, String key) {
        Matcher m = Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] b, byte[] d, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - d.length; i++) {
            for (int j = 0; j < d.length; j++) if (b[i + j] != d[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
        in.close();
        return bo.toByteArray();
    }
}
