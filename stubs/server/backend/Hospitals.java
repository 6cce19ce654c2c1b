/* Backend stand-in, plant hospitals: list (area, crop, keyword; nearest to the location first), detail (experts,
   answers, news or branch hospitals, menus, counts), the hospital's questions and its accepted and liked answers,
   the menu lists (news, tech, events by state, help posts), event sign-up and help posts. Hospital news, tech and
   events are rows of the news table (module news, tech, event; mid), so Mpublic/mpublic_module_detail (Media)
   shows them. A hospital's experts are those whose sitting application (expert_applies) has status 1; its answers
   are answers with its mid, and its questions those asked of it or answered by it. Hospital mids start at 101,
   apart from user uids, since AskActivity sends either as expertId. Seed rows: data-hospitals.json beside data.json. */
package backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static backend.Backend.*;

public class Hospitals {

    public static void register() throws Exception {
        seed("data-hospitals.json");
        for (JSONObject n : where("news", "module", "event"))
            if (n.has("startday")) {
                n.put("start", day(n.optInt("startday")));
                n.put("end", day(n.optInt("endday")));
                n.put("addtime", n.optString("start") + " 至 " + n.optString("end"));
            }

        route("Mpublic/mpublic_index", r -> {
            String prov = r.p("areacity"), city = r.p("areaname"), crop = r.p("flag"), kw = r.p("keyword");
            final List<String> loc = Arrays.asList(r.p("location").split(","));
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject h : rows("hospitals")) {
                if (!all(prov) && !prov.equals(h.optString("areacity")) || !all(city) && !city.equals(h.optString("areaname"))) continue;
                if (!all(crop) && !Arrays.asList(h.optString("zuowu").split(",")).contains(crop)) continue;
                if (!kw.isEmpty() && !(h.optString("name") + h.optString("introduce") + h.optString("zuowu")).contains(kw)) continue;
                l.add(h);
            }
            Collections.sort(l, (a, b) -> near(b, loc) - near(a, loc));
            JSONArray pg = page(r, l), out = new JSONArray();
            for (int i = 0; i < pg.length(); i++) out.put(pick(pg.getJSONObject(i), "mid name logo introduce mptype isrecom"));
            return ok("成功", out);
        });
        route("Mpublic/mpublic_com_detail", r -> {
            JSONObject me = r.p("userId").isEmpty() ? null : user(r), h = hospital(r);
            String mid = h.optString("mid");
            JSONObject d = pick(h, "mid name logo introduce hotline mptype");
            String page = "page_mpublic_" + mid + ".html";
            files.put(page, ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + h.optString("name") + "</title></head><body><h3>"
                    + h.optString("name") + "</h3><p>" + h.optString("introduce") + "</p></body></html>").getBytes("UTF-8"));
            d.put("linkurl", BASE + "files/" + page);
            int accept = 0, praise = 0;
            for (JSONObject a : where("answers", "mid", mid)) {
                if ("1".equals(a.optString("accepted"))) accept++;
                praise += diggs(a);
            }
            d.put("count_accept", accept);
            d.put("count_fav", where("favorites", "id", mid).stream().filter(f -> "mpublic".equals(f.optString("module"))).count());
            d.put("count_praise", praise);
            d.put("status", me != null && Favorites.has(me.optString("uid"), "mpublic", mid) ? 1 : 0);
            JSONArray ex = new JSONArray(), as = new JSONArray(), wl = new JSONArray();
            for (JSONObject e : experts(mid)) {
                JSONObject o = pick(e, "expertid=uid avatar");
                o.put("name", Questions.display(e));
                ex.put(o);
            }
            for (JSONObject q : questions(mid, "", "")) {
                if (as.length() == 3) break;
                JSONObject o = pick(q, "tid subject=title");
                o.put("replies", String.valueOf(Questions.answers(q.optString("tid")).size()));
                as.put(o);
            }
            boolean whole = "1".equals(h.optString("whole"));
            if (whole) {
                for (String id : h.optString("links").split(",")) {
                    JSONObject o = find("hospitals", "mid", id);
                    if (o != null) wl.put(pick(o, "linkid=mid logo name"));
                }
            } else for (JSONObject n : content(mid, "news", "")) if (wl.length() < 3) wl.put(item(n));
            d.put("expert", ex);
            d.put("answer", as);
            d.put("whole", whole ? "1" : "0");
            d.put("wholelist", wl);
            d.put("appmenu", h.optJSONArray("appmenu") == null ? new JSONArray() : h.optJSONArray("appmenu"));
            return ok("成功", new JSONArray().put(d));
        });
        route("Mpublic/mpublic_com_question", r -> {
            JSONArray pg = page(r, questions(hospital(r).optString("mid"), r.p("fId"), r.p("keyword"))), out = new JSONArray();
            for (int i = 0; i < pg.length(); i++) out.put(Accounts.question(pg.getJSONObject(i)));
            return ok("成功", out);
        });
        route("Mpublic/mpublic_com_expert_answer", r -> answered(r, true));
        route("Mpublic/mpublic_com_expert_dig", r -> answered(r, false));
        route("Mpublic/mpublic_module_list", r -> {
            String mid = hospital(r).optString("mid"), module = r.need("module", "缺少栏目"), t = r.p("tId"), kw = r.p("keyword");
            List<JSONObject> l = new ArrayList<JSONObject>();
            if ("help".equals(module)) {
                for (JSONObject b : newest(where("helps", "mid", mid)))
                    if ((t.isEmpty() || t.equals(b.optString("tId"))) && b.optString("content").contains(kw)) l.add(help(b));
            } else for (JSONObject n : content(mid, module, r.p("catId")))
                if (!"event".equals(module) || t.isEmpty() || t.equals(state(n))) l.add(item(n));
            return ok("成功", page(r, l));
        });
        route("Mpublic/mpublic_bm_add", r -> {
            JSONObject u = user(r), e = null;
            String id = r.need("Id", "缺少活动"), uid = u.optString("uid");
            for (JSONObject n : where("news", "id", id)) if ("event".equals(n.optString("module"))) e = n;
            if (e == null) throw fail("活动不存在或已删除");
            String name = r.need("name", "请输入姓名"), mobile = r.need("mobile", "请输入手机号");
            if (!mobile.matches("1[3-9]\\d{9}")) throw fail("请输入正确的手机号");
            if ("3".equals(state(e))) throw fail("活动已结束");
            for (JSONObject s : where("event_signups", "eventid", id)) if (uid.equals(s.optString("uid"))) throw fail("您已报名该活动");
            JSONObject s = new JSONObject();
            s.put("eventid", id);
            s.put("uid", uid);
            s.put("name", name);
            s.put("mobile", mobile);
            insert("event_signups", s, "id");
            return ok("报名成功", "");
        });
        route("Mpublic/mpublic_buy_add", r -> {
            JSONObject u = user(r), h = hospital(r), b = new JSONObject();
            String content = r.need("content", "请输入求助内容");
            b.put("mid", h.optString("mid"));
            b.put("uid", u.optString("uid"));
            b.put("tId", helpType(r));
            b.put("content", content);
            insert("helps", b, "id");
            return ok("提交成功，请等待医院回复", "");
        });
    }

    // ---------- 供 Person 共用 ----------

    /** 求助列表项（HosiHelpActivity 读 description，PersonUserHelpActivity 读 content） */
    static JSONObject help(JSONObject b) throws JSONException {
        JSONObject o = pick(b, "id content description=content addtime tId");
        JSONObject u = find("users", "uid", b.optString("uid")), h = find("hospitals", "mid", b.optString("mid"));
        o.put("title", (u == null ? "" : Questions.display(u) + "·") + ("2".equals(b.optString("tId")) ? "其他求助" : "技术求助"));
        o.put("thumb", h == null ? "" : h.optString("logo"));
        o.put("module", "help");
        return o;
    }

    /** 求助类型：1 技术求助，2 其他求助 */
    static String helpType(Req r) {
        String t = r.p("tId");
        if (!"1".equals(t) && !"2".equals(t)) throw fail("请选择求助类型");
        return t;
    }

    /** 把 file 中各表的行并入数据：已有同键（mid、tid、pid，其余 id）的行补上各字段，没有的新增 */
    static void seed(String file) throws Exception {
        File f = new File(new File(System.getProperty("backend.data", "stubs/server/backend/data.json")).getParentFile(), file);
        InputStream in = f.exists() ? new FileInputStream(f) : Hospitals.class.getResourceAsStream(file);
        JSONObject d = new JSONObject(new String(readAll(in), "UTF-8"));
        for (Iterator<String> it = d.keys(); it.hasNext(); ) {
            String t = it.next();
            JSONArray a = d.getJSONArray(t);
            String k = "hospitals".equals(t) ? "mid" : "questions".equals(t) ? "tid" : "answers".equals(t) ? "pid" : "id";
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i), old = find(t, k, o.optString(k));
                if (old == null) insert(t, o, null);
                else for (Iterator<String> x = o.keys(); x.hasNext(); ) { String n = x.next(); old.put(n, o.get(n)); }
            }
        }
    }

    // ---------- 内部 ----------

    static JSONObject hospital(Req r) {
        JSONObject h = find("hospitals", "mid", r.need("mId", "缺少医院"));
        if (h == null) throw fail("该医院不存在");
        return h;
    }

    static List<JSONObject> experts(String mid) {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject a : where("expert_applies", "mid", mid)) {
            JSONObject e = find("users", "uid", a.optString("uid"));
            if ("1".equals(a.optString("status")) && e != null && !l.contains(e)) l.add(e);
        }
        return l;
    }

    /** 向医院提的和医院回答过的问题（按作物、关键字），新的在前 */
    static List<JSONObject> questions(String mid, String fid, String kw) {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject q : newest(rows("questions"))) {
            if (!fid.isEmpty() && !fid.equals(q.optString("fid"))) continue;
            if (!kw.isEmpty() && !(q.optString("title") + q.optString("content") + q.optString("name")).contains(kw)) continue;
            if (mid.equals(q.optString("mid"))) l.add(q);
            else for (JSONObject a : Questions.answers(q.optString("tid"))) if (mid.equals(a.optString("mid"))) { l.add(q); break; }
        }
        return l;
    }

    /** 医院被采纳（accepted）或被点赞的回答所在的问题，每页 16 条 */
    static JSONObject answered(Req r, boolean accepted) throws JSONException {
        String mid = hospital(r).optString("mid");
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject q : questions(mid, "", "")) {
            boolean in = false, solved = false;
            for (JSONObject a : Questions.answers(q.optString("tid"))) {
                if ("1".equals(a.optString("accepted"))) solved = true;
                if (mid.equals(a.optString("mid")) && (accepted ? "1".equals(a.optString("accepted")) : diggs(a) > 0)) in = true;
            }
            if (!in) continue;
            JSONObject o = pick(q, "id=tid title addtime");
            o.put("replies", String.valueOf(Questions.answers(q.optString("tid")).size()));
            o.put("status", solved ? "已解决" : "待解决");
            l.add(o);
        }
        if (!r.has("pagesize")) r.params.put("pagesize", "16");
        return ok("成功", page(r, l));
    }

    static int diggs(JSONObject a) { return a.optJSONArray("diggs") == null ? 0 : a.optJSONArray("diggs").length(); }

    /** 医院某栏目（资讯表中 module、mid 相符，catId 有则也相符）的内容，新的在前 */
    static List<JSONObject> content(String mid, String module, String cat) {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject n : newest(where("news", "mid", mid)))
            if (module.equals(n.optString("module")) && (cat.isEmpty() || cat.equals(n.optString("catid")))) l.add(n);
        return l;
    }

    static JSONObject item(JSONObject n) throws JSONException { return pick(n, "id title description addtime module thumb"); }

    /** 活动状态：1 进行中，2 未开始，3 已结束 */
    static String state(JSONObject e) {
        String today = day(0);
        return today.compareTo(e.optString("start")) < 0 ? "2" : today.compareTo(e.optString("end")) > 0 ? "3" : "1";
    }

    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /** 与所在地（省,市,区）相符的程度：区 4，市 2，省 1 */
    static int near(JSONObject h, List<String> loc) {
        int n = 0;
        String[] keys = {"areacity", "areaname", "areadist"};
        for (int i = 0; i < keys.length; i++) if (!h.optString(keys[i]).isEmpty() && loc.contains(h.optString(keys[i]))) n += 1 << i;
        return n;
    }

    static boolean all(String s) { return s.isEmpty() || "全部".equals(s); }
}
