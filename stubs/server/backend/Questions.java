/* Backend stand-in, questions and answers: ask with photos, list (crop, area, keyword, order), question and
   answer details, answers and follow-ups, comments, accept, like. Seed rows come from data-qa.json. */
package backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static backend.Backend.*;

public class Questions {
    static final String[] PATTERN = {"", "露地", "设施"}, POSITION = {"", "根茎", "叶片", "果实"};

    public static void register() throws Exception {
        seed("data-qa.json");

        route("Ask/add_wen_question", r -> {
            JSONObject u = user(r);
            String content = r.need("content", "请输入问题描述"), fid = r.p("fId"), ex = r.p("expertId"), name = "";
            if (!fid.isEmpty()) {
                JSONObject c = find("crops", "fid", fid);
                if (c == null) throw fail("作物不存在");
                name = c.optString("name");
            }
            // 所问的专家或植物医院（HospitalDetailActivity 的我要提问以医院 mid 为 expertId）；医院的 mid 与用户的 uid 不重号
            JSONObject q = new JSONObject();
            for (String id : ex.isEmpty() ? new String[0] : ex.split(",")) {
                JSONObject e = find("users", "uid", id);
                if (e == null && find("hospitals", "mid", id) != null) q.put("mid", id);
                else if (e == null || !"1".equals(e.optString("identity"))) throw fail("专家不存在");
            }
            q.put("fid", fid);
            q.put("name", name);
            author(q, u);
            q.put("title", content);
            q.put("content", content);
            q.put("views", "0");
            q.put("area", u.optString("resideprovince") + u.optString("residecity"));
            q.put("type", "");
            q.put("digest", "0");
            q.put("expertId", ex);
            for (String k : "crop_pattern crop_position crop_weather crop_amp".split(" ")) q.put(k, r.p(k));
            JSONArray pics = saveAll(r);
            q.put("pic_urls", pics);
            q.put("pic_urls_tiny", pics);
            insert("questions", q, "tid");
            return ok("提问成功", pick(q, "tid"));
        });
        route("Wen/get_wen_question_list", r -> {
            JSONObject me = viewer(r);
            // ordertag（Public/get_public_select 的 wen 项）：1 最新，2 最多浏览，3 待回答，99 我的提问；
            // 我的提问由 userId 筛选（应用只在选 99 时带 userId，换地区时去掉 userId 而保留 99）
            String kw = r.p("keyword"), fid = r.p("typeId"), prov = r.p("areacity"), city = r.p("areaname"), tag = r.p("ordertag");
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject q : newest(rows("questions"))) {
                String area = q.optString("area");
                if (!fid.isEmpty() && !fid.equals(q.optString("fid"))) continue;
                if (!kw.isEmpty() && !(q.optString("title") + q.optString("content") + q.optString("name")).contains(kw)) continue;
                if (!all(prov) && !area.contains(prov) || !all(city) && !area.contains(city)) continue;
                if (me != null && !me.optString("uid").equals(q.optString("authorid"))) continue;
                if ("3".equals(tag) && !answers(q.optString("tid")).isEmpty()) continue;
                l.add(q);
            }
            Collections.sort(l, (a, b) -> b.optString("addtime").compareTo(a.optString("addtime")));
            if ("2".equals(tag)) Collections.sort(l, (a, b) -> num(b.optString("views")) - num(a.optString("views")));
            JSONArray pg = page(r, l), list = new JSONArray(), ex = new JSONArray();
            for (int i = 0; i < pg.length(); i++) list.put(Accounts.question(pg.getJSONObject(i)));
            JSONObject crop = find("crops", "fid", fid);
            if (crop != null)
                for (JSONObject e : Experts.experts())
                    if (Experts.skills(e).contains(crop.optString("name"))) ex.put(pick(e, "uid realname avatar"));
            JSONObject d = new JSONObject();
            d.put("list", list);
            d.put("expert", ex);
            return ok("成功", d);
        });
        route("Wen/get_wen_question_detail", r -> {
            JSONObject me = viewer(r), q = question(r);
            String tid = q.optString("tid"), uid = me == null ? "" : me.optString("uid");
            q.put("views", String.valueOf(num(q.optString("views")) + 1));
            JSONObject d = pick(q, "id=tid title author authorid avatar fid type addtime views name content area crop_weather crop_amp");
            d.put("crop_pattern", text(PATTERN, q.optString("crop_pattern")));
            d.put("crop_position", text(POSITION, q.optString("crop_position")));
            d.put("status", me != null && Favorites.has(uid, "thread", tid) ? "1" : "0");
            d.put("tidstatus", !uid.isEmpty() && uid.equals(q.optString("authorid")) ? "1" : "0");
            d.put("linkurl", BASE + "Wen/get_wen_question_detail?tId=" + tid);
            d.put("urls", arr(q, "pic_urls"));
            d.put("urls_tiny", arr(q, "pic_urls_tiny"));
            JSONArray as = new JSONArray(), cs = new JSONArray(), rel = new JSONArray();
            String accepted = "0";
            for (JSONObject a : answers(tid)) {
                JSONObject o = post(a);
                o.put("diggtimes", String.valueOf(arr(a, "diggs").length()));
                o.put("isbest", "1".equals(a.optString("accepted")) ? 1 : 0);
                o.put("add_wenlist", followUps(a));
                if ("1".equals(a.optString("accepted"))) accepted = "1";
                as.put(o);
            }
            for (JSONObject c : where("wen_comments", "tid", tid)) {
                JSONObject o = post(c);
                o.put("isbest", "0");
                cs.put(o);
            }
            for (JSONObject o : newest(where("questions", "fid", q.optString("fid"))))
                if (o != q && !o.optString("fid").isEmpty() && rel.length() < 5) rel.put(pick(o, "tid subject=title"));
            d.put("accepted", accepted);
            d.put("replies", String.valueOf(as.length()));
            d.put("comments_count", String.valueOf(cs.length()));
            d.put("answers", as);
            d.put("comments", cs);
            d.put("relations", rel);
            return ok("成功", d);
        });
        route("Wen/get_wen_answer_detail", r -> {
            JSONObject me = viewer(r), q = question(r), a = answer(r.p("pId"), q);
            String uid = me == null ? "" : me.optString("uid");
            JSONObject d = post(a);
            d.put("tidstatus", !uid.isEmpty() && (uid.equals(q.optString("authorid")) || uid.equals(a.optString("authorid"))) ? "1" : "0");
            d.put("add_wenlist", followUps(a));
            return ok("成功", d);
        });
        route("Wen/add_wen_question_answers", r -> {
            JSONObject u = user(r), q = question(r);
            String content = r.need("content", "请输入回答内容"), uid = u.optString("uid");
            JSONObject a = new JSONObject();
            a.put("tid", q.optString("tid"));
            if (!r.p("pId").isEmpty()) {
                JSONObject p = answer(r.p("pId"), q);
                boolean asker = uid.equals(q.optString("authorid"));
                if (!asker && !uid.equals(p.optString("authorid"))) throw fail("只有提问者和回答者可以追问追答");
                a.put("ppid", p.optString("pid"));
                a.put("utype", asker ? "1" : "2");
            } else a.put("ppid", "");
            author(a, u);
            a.put("name", display(u));
            a.put("message", content);
            a.put("urls", saveAll(r));
            a.put("diggs", new JSONArray());
            a.put("accepted", "0");
            a.put("comefrom", "1");
            a.put("mid", "");
            insert("answers", a, "pid");
            return ok(a.optString("ppid").isEmpty() ? "回答成功" : "提交成功", pick(a, "pid"));
        });
        route("Wen/add_wen_question_comments", r -> {
            JSONObject u = user(r), q = question(r);
            JSONObject c = new JSONObject();
            c.put("tid", q.optString("tid"));
            author(c, u);
            c.put("name", display(u));
            c.put("message", r.need("content", "请输入评论内容"));
            c.put("urls", saveAll(r));
            insert("wen_comments", c, "pid");
            return ok("评论成功", pick(c, "pid"));
        });
        route("Wen/add_wen_question_answers_accepted", r -> {
            JSONObject u = user(r), a = answer(r.need("pId", "缺少回答"), null), q = find("questions", "tid", a.optString("tid"));
            if (q == null || !u.optString("uid").equals(q.optString("authorid"))) throw fail("只有提问者可以采纳");
            for (JSONObject o : answers(q.optString("tid"))) if ("1".equals(o.optString("accepted"))) throw fail("该问题已采纳最佳答案");
            a.put("accepted", "1");
            return ok("采纳成功", "");
        });
        route("Wen/add_wen_question_answers_dig", r -> {
            JSONObject u = user(r), a = answer(r.need("pId", "缺少回答"), null);
            if (!a.has("diggs")) a.put("diggs", new JSONArray());
            JSONArray d = a.getJSONArray("diggs");
            for (int i = 0; i < d.length(); i++) if (u.optString("uid").equals(d.optString(i))) throw fail("您已经赞过了");
            d.put(u.optString("uid"));
            return ok("点赞成功", String.valueOf(d.length()));
        });
    }

    // ---------- 供 Experts 共用 ----------

    /** 请求带 userId 时按 token 校验并返回用户，未登录时为 null */
    static JSONObject viewer(Req r) { return r.p("userId").isEmpty() ? null : user(r); }

    static String display(JSONObject u) { return u.optString("realname").isEmpty() ? u.optString("userName") : u.optString("realname"); }

    static String group(JSONObject u) { return u.optString("grouptitle", "1".equals(u.optString("identity")) ? "专家" : "普通用户"); }

    /** 记下发布者：authorid、author、avatar、groupname */
    static void author(JSONObject o, JSONObject u) throws JSONException {
        o.put("authorid", u.optString("uid"));
        o.put("author", display(u));
        o.put("avatar", u.optString("avatar"));
        o.put("groupname", group(u));
    }

    /** 保存上传的图片，返回其地址 */
    static JSONArray saveAll(Req r) {
        JSONArray a = new JSONArray();
        for (Upload f : r.files) a.put(saveFile(f));
        return a;
    }

    static JSONArray arr(JSONObject o, String k) { JSONArray a = o.optJSONArray(k); return a == null ? new JSONArray() : a; }

    static boolean all(String s) { return s.isEmpty() || "全部".equals(s); }

    static int num(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; } }

    /** 把 file 中各表的行存入数据（键已有则保留原值） */
    static void seed(String file) throws Exception {
        File f = new File(new File(System.getProperty("backend.data", "stubs/server/backend/data.json")).getParentFile(), file);
        InputStream in = f.exists() ? new FileInputStream(f) : Questions.class.getResourceAsStream(file);
        JSONObject d = new JSONObject(new String(readAll(in), "UTF-8"));
        for (java.util.Iterator<String> it = d.keys(); it.hasNext(); ) {
            String t = it.next();
            JSONArray a = d.getJSONArray(t);
            for (int i = 0; i < a.length(); i++) insert(t, a.getJSONObject(i), null);
        }
    }

    // ---------- 内部 ----------

    static JSONObject question(Req r) {
        JSONObject q = find("questions", "tid", r.need("tId", "缺少问题"));
        if (q == null) throw fail("问题不存在或已删除");
        return q;
    }

    /** 回答（q 不为空时须属于该问题） */
    static JSONObject answer(String pid, JSONObject q) {
        JSONObject a = find("answers", "pid", pid);
        if (a == null || !a.optString("ppid").isEmpty() || q != null && !q.optString("tid").equals(a.optString("tid"))) throw fail("回答不存在或已删除");
        return a;
    }

    /** 问题的回答（不含追问追答），先答的在前 */
    static List<JSONObject> answers(String tid) {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject a : where("answers", "tid", tid)) if (a.optString("ppid").isEmpty()) l.add(a);
        return l;
    }

    /** 回答、评论、追问追答的共同字段 */
    static JSONObject post(JSONObject a) throws JSONException {
        JSONObject o = pick(a, "id=pid pid author authorid addtime content=message name avatar groupname mid comefrom");
        if (o.optString("author").isEmpty()) o.put("author", a.optString("name"));
        if (o.optString("comefrom").isEmpty()) o.put("comefrom", "1");
        o.put("urls", arr(a, "urls"));
        return o;
    }

    static JSONArray followUps(JSONObject a) throws JSONException {
        JSONArray l = new JSONArray();
        for (JSONObject f : where("answers", "ppid", a.optString("pid"))) {
            JSONObject o = post(f);
            o.put("utype", f.optString("utype", "1"));
            l.put(o);
        }
        return l;
    }

    static String text(String[] names, String v) {
        int i = num(v);
        return i > 0 && i < names.length ? names[i] : "0";
    }
}
