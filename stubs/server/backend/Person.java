/* Backend stand-in, personal centre: my crops (add, edit, delete), my posts (blog rows of the news table) and
   their categories, my help posts to hospitals (list, edit, delete), my soil tests and consultations with their
   details, feedback with photos, and the help centre. Seed rows: data-person.json beside data.json. */
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static backend.Backend.*;

public class Person {

    public static void register() throws Exception {
        Hospitals.seed("data-person.json");

        // ---------- 我的作物 ----------
        route("User/get_my_crop", r -> {
            JSONArray out = new JSONArray();
            for (JSONObject c : where("my_crops", "uid", user(r).optString("uid"))) out.put(crop(c));
            // 提问页（action=index）要从中选一项，没有作物时以 500 作答
            if (out.length() == 0 && "index".equals(r.p("action"))) throw fail("请先添加作物");
            return ok("成功", out);
        });
        route("User/add_my_crop", r -> {
            JSONObject u = user(r), c = new JSONObject();
            c.put("uid", u.optString("uid"));
            fill(c, r);
            insert("my_crops", c, "id");
            return ok("添加成功", crop(c));
        });
        route("User/edit_my_crop", r -> {
            JSONObject u = user(r), c = find("my_crops", "id", r.need("Id", "缺少作物"));
            if (c == null || !u.optString("uid").equals(c.optString("uid"))) throw fail("作物不存在或已删除");
            if ("del".equals(r.p("action"))) {
                delete("my_crops", c);
                return ok("删除成功", crop(c));
            }
            if (!"edit".equals(r.p("action"))) throw fail("参数错误");
            fill(c, r);
            return ok("修改成功", crop(c));
        });

        // ---------- 我的帖子 ----------
        route("User/get_blog_category", r -> {
            JSONArray out = new JSONArray();
            for (JSONObject c : rows("blog_categories")) out.put(pick(c, "catid catname forumlists"));
            return ok("成功", out);
        });
        route("User/add_int_my_blog", r -> {
            JSONObject u = user(r), b = new JSONObject();
            String title = r.need("title", "请输入标题"), cat = r.need("catId", "请选择分类"), content = r.need("content", "请输入内容");
            boolean known = false;
            for (JSONObject c : rows("blog_categories")) {
                JSONArray l = c.optJSONArray("forumlists");
                for (int i = 0; l != null && i < l.length(); i++) known |= cat.equals(l.getJSONObject(i).optString("catid"));
            }
            if (!known) throw fail("分类不存在");
            JSONArray pics = Questions.saveAll(r);
            StringBuilder html = new StringBuilder("<p>");
            html.append(content.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br/>")).append("</p>");
            for (int i = 0; i < pics.length(); i++) html.append("<p><img src=\"").append(pics.getString(i)).append("\"/></p>");
            b.put("module", "blog");
            b.put("catid", cat);
            Questions.author(b, u);
            b.put("title", title);
            b.put("description", content.length() > 60 ? content.substring(0, 60) : content);
            b.put("content", html.toString());
            b.put("thumb", pics.length() > 0 ? pics.getString(0) : "");
            b.put("pic_urls", pics);
            b.put("replynum", "0");
            insert("news", b, "id");
            return ok("发布成功", pick(b, "id"));
        });
        route("User/get_int_my_blog", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject n : newest(where("news", "authorid", user(r).optString("uid"))))
                if ("blog".equals(n.optString("module"))) l.add(pick(n, "id title description addtime thumb module"));
            return ok("成功", page(r, l));
        });

        // ---------- 我的求助 ----------
        route("User/get_buy_my", r -> {
            String t = r.p("tId"), kw = r.p("keyword");
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject b : newest(where("helps", "uid", user(r).optString("uid"))))
                if ((t.isEmpty() || t.equals(b.optString("tId"))) && b.optString("content").contains(kw)) l.add(Hospitals.help(b));
            return ok("成功", page(r, l));
        });
        route("User/get_buy_edit", r -> {
            JSONObject u = user(r), b = find("helps", "id", r.need("Id", "缺少求助"));
            if (b == null || !u.optString("uid").equals(b.optString("uid"))) throw fail("求助不存在或已删除");
            if (!"submit".equals(r.p("action"))) {
                delete("helps", b);
                return ok("删除成功", "");
            }
            String content = r.need("content", "请输入求助内容");
            b.put("tId", Hospitals.helpType(r));
            b.put("content", content);
            return ok("修改成功", "");
        });

        // ---------- 检测与坐诊 ----------
        route("User/get_user_testingsoil", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject t : newest(where("soil_tests", "uid", user(r).optString("uid")))) l.add(pick(t, "id title name addtime"));
            return ok("成功", page(r, l));
        });
        route("User/get_testingsoil_detail", r -> {
            JSONObject t = find("soil_tests", "id", r.need("Id", "缺少检测报告"));
            if (t == null) throw fail("检测报告不存在");
            JSONObject d = pick(t, "id title cetu_number teststatus uid addtime company address hl_result chufang_result chufang_expert username");
            d.put("item", Questions.arr(t, "item"));
            d.put("products", Questions.arr(t, "products"));
            return ok("成功", d);
        });
        route("User/get_user_wenzhen", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject z : newest(where("wenzhen", "uid", user(r).optString("uid")))) l.add(pick(z, "id title type content company addtime"));
            return ok("成功", page(r, l));
        });
        route("User/get_wenzhen_detail", r -> {
            JSONObject z = find("wenzhen", "id", r.need("Id", "缺少记录"));
            if (z == null) throw fail("记录不存在");
            JSONObject d = pick(z, "id title uid addtime company chufang_expert username type content result");
            for (String k : "pic_urls pic_urls_tiny products".split(" ")) d.put(k, Questions.arr(z, k));
            return ok("成功", d);
        });

        // ---------- 意见反馈 ----------
        route("User/member_index_guestbook", r -> {
            JSONObject u = user(r), f = new JSONObject();
            f.put("uid", u.optString("uid"));
            f.put("content", r.need("content", "请输入反馈内容"));
            f.put("mobile", r.p("mobile"));
            f.put("pic_urls", Questions.saveAll(r));
            insert("feedbacks", f, "id");
            return ok("提交成功，感谢您的反馈", "");
        });

        // ---------- 帮助中心 ----------
        route("Help/get_help_menu", r -> {
            JSONArray out = new JSONArray();
            for (JSONObject c : rows("help_menu")) {
                JSONArray h = new JSONArray();
                for (JSONObject i : where("help_items", "catid", c.optString("catid"))) if (h.length() < 4) h.put(pick(i, "id title"));
                out.put(pick(c, "catid catname").put("h_data", h));
            }
            return ok("成功", out);
        });
        route("Help/get_help_list", r -> {
            String cat = r.need("catid", "缺少分类");
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject i : where("help_items", "catid", cat)) l.add(pick(i, "id title"));
            if (l.isEmpty()) throw fail("暂无内容");
            return ok("成功", new JSONArray(l));
        });
        route("Help/get_help_detail", r -> {
            JSONObject i = find("help_items", "id", r.need("itemid", "缺少条目"));
            if (i == null) throw fail("内容不存在");
            JSONObject d = pick(i, "title content");
            if ("1".equals(r.p("isdark"))) d.put("content", "<div style=\"background:#1e1e1e;color:#cccccc\">" + d.optString("content") + "</div>");
            return ok("成功", d);
        });
    }

    /** 作物（PersonPlantActivity、AskActivity 所读字段），name 为作物名 */
    static JSONObject crop(JSONObject c) throws JSONException {
        JSONObject o = pick(c, "id fid address residecity size resideprovince residedist"), t = find("crops", "fid", c.optString("fid"));
        o.put("name", t == null ? "" : t.optString("name"));
        return o;
    }

    /** 作物的各项（全部必填），先全部校验再写入 */
    static void fill(JSONObject c, Req r) throws JSONException {
        String fid = r.need("fid", "请选择作物"), size = r.need("size", "请选择亩数"), prov = r.need("resideprovince", "请选择省份"),
                city = r.need("residecity", "请选择城市"), dist = r.need("residedist", "请选择区域"), addr = r.need("address", "请输入详细地址");
        if (find("crops", "fid", fid) == null) throw fail("作物不存在");
        c.put("fid", fid);
        c.put("size", size);
        c.put("resideprovince", prov);
        c.put("residecity", city);
        c.put("residedist", dist);
        c.put("address", addr);
    }
}
