/* Backend stand-in, shared lists and app data: areas, crop menu, select options, weather per city, ads,
   version check (and the apk it names), about/privacy pages, reports. */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import static backend.Backend.*;

public class Common {

    public static void register() throws Exception {
        JSONObject v = config().optJSONObject("version");
        files.put(v.optString("apk"), ("apk " + v.optString("version")).getBytes("UTF-8"));

        route("Public/get_area_menu", r -> {
            // 省、市、区县各级都以"全部"开头（全国、全省、全市）
            JSONArray out = new JSONArray().put(new JSONObject().put("name", "全部").put("city", withAll(new JSONArray())));
            for (JSONObject p : rows("areas")) {
                JSONArray cities = new JSONArray();
                for (int i = 0; i < p.optJSONArray("city").length(); i++) {
                    JSONObject c = new JSONObject(p.optJSONArray("city").getJSONObject(i).toString());
                    if (c.has("area")) c.put("area", withAll(c.getJSONArray("area")));
                    cities.put(c);
                }
                out.put(new JSONObject(p.toString()).put("city", withAll(cities)));
            }
            return ok("成功", out);
        });
        route("Public/get_wen_menu", r -> {
            JSONArray out = new JSONArray(), hot = new JSONArray();
            Map<String, JSONArray> letters = new TreeMap<String, JSONArray>();
            for (JSONObject c : rows("crops")) {
                JSONObject o = pick(c, "fid name icon");
                if ("1".equals(c.optString("hot"))) hot.put(o);
                if (!letters.containsKey(c.optString("letter"))) letters.put(c.optString("letter"), new JSONArray());
                letters.get(c.optString("letter")).put(o);
            }
            if ("hot".equals(r.p("ishot"))) out.put(new JSONObject().put("letter", "热门").put("letterlist", hot));
            for (Map.Entry<String, JSONArray> e : letters.entrySet())
                out.put(new JSONObject().put("letter", e.getKey()).put("letterlist", e.getValue()));
            return ok("成功", out);
        });
        route("Public/get_public_select", r -> {
            JSONArray a = db.optJSONObject("selects").optJSONArray(r.p("module"));
            if (a == null) throw fail("参数错误");
            return ok("成功", a);
        });
        route("Index/get_area_weather", r -> {
            String city = r.need("areaname", "请选择城市");
            JSONObject w = db.optJSONObject("weather").optJSONObject(city);
            if (w == null) throw fail("暂无该城市天气");
            JSONObject d = new JSONObject(w.toString());
            JSONArray mp = new JSONArray();
            for (JSONObject h : where("hospitals", "areaname", city)) mp.put(pick(h, "mid name"));
            d.put("mpublic", mp);
            return ok("成功", d);
        });
        route("Space/get_index_module_ad", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject a : where("ads", "spaceId", r.p("spaceId"))) l.add(pick(a, "logo mid module title"));
            if (l.isEmpty()) throw fail("暂无广告");
            return ok("成功", new JSONArray(l));
        });
        route("Version/version_update", r -> {
            JSONObject ver = config().getJSONObject("version");
            String c = r.need("codeId", "缺少版本号");
            boolean newer = c.matches("\\d+") ? ver.optInt("code") > Integer.parseInt(c) : compare(ver.optString("version"), c) > 0;
            if (!newer) throw fail("已是最新版本");
            JSONObject d = pick(ver, "version content time");
            d.put("downloadUrl", BASE + "files/" + ver.optString("apk"));
            return ok("发现新版本", d);
        });
        route("About/set_aboutus", r -> ok("成功", new JSONObject().put("content", page(r.p("action"), r))));
        route("About/privacy", r -> ok("成功", page("privacy", r)));
        route("Report/index", r -> {
            JSONObject u = user(r);
            JSONObject o = new JSONObject();
            o.put("uid", u.optString("uid"));
            o.put("rId", r.need("rId", "请选择举报原因"));
            o.put("id", r.need("Id", "缺少举报内容"));
            o.put("pid", r.p("pId"));
            o.put("module", r.need("module", "缺少举报内容"));
            insert("reports", o, null);
            return ok("举报成功，我们会尽快处理", "");
        });
    }

    /** data.json 中 pages 的一页；isdark 为 1 时以深色底显示 */
    public static String page(String key, Req r) {
        String c = db.optJSONObject("pages").optString(key, null);
        if (c == null) throw fail("内容不存在");
        return "1".equals(r.p("isdark")) ? "<div style=\"background:#1e1e1e;color:#cccccc\">" + c + "</div>" : c;
    }

    /** 列表前加 {"name":"全部"} */
    static JSONArray withAll(JSONArray list) throws Exception {
        JSONArray a = new JSONArray().put(new JSONObject().put("name", "全部"));
        for (int i = 0; i < list.length(); i++) a.put(list.get(i));
        return a;
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }

    static int num(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; } }
}
