/* Backend stand-in, companies and meetings: company lists and filters, a company's page (products, experts,
   news, technology), product detail and its questions, meeting introduction, sign-in by code, the lucky
   draw and the draw records. Seed data: data-business.json beside data.json. */
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static backend.Backend.*;

public class Business {

    public static void register() throws Exception {
        Media.merge("data-business.json");

        // ---------- 企业 ----------
        route("Company/company_search_suoyin", r -> ok("成功", db.optJSONObject("company_index")));
        route("Company/get_company_lists", r -> {
            String kw = r.p("keyword");
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject c : rows("companies"))
                if (match(r, "areacity", c) && match(r, "areaname", c) && match(r, "hangye", c) && match(r, "type", c)
                        && (c.optString("name") + c.optString("introduce")).contains(kw))
                    l.add(pick(c, "cid name logo introduce"));
            return ok("成功", page(r, l));
        });
        route("Shop/get_shop_company_detail", r -> {
            JSONObject c = company(r.need("Id", "缺少企业编号"));
            JSONObject d = pick(c, "name logo introduce");
            d.put("state", Media.favStatus(r, "shop", c.optString("cid")));
            return ok("成功", d);
        });
        route("Shop/get_shop_company_product", r -> {
            String cid = company(r.need("companyId", "缺少企业编号")).optString("cid"), cat = r.p("catId"), kw = r.p("keyword");
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject g : where("products", "companyId", cid))
                if ((cat.isEmpty() || cat.equals(g.optString("catid"))) && g.optString("title").contains(kw)) l.add(pick(g, "id title pic_url=thumb"));
            return ok("成功", page(r, l));
        });
        route("Shop/get_shop_company_expert", r -> {
            String cid = company(r.need("companyId", "缺少企业编号")).optString("cid");
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject ce : where("company_experts", "cid", cid)) {
                JSONObject u = find("users", "uid", ce.optString("uid"));
                if (u == null) continue;
                JSONObject o = pick(u, "id=uid position company introduce=bio avatar");
                o.put("name", Media.name(u));
                o.put("mobilestatus", u.optString("mobilestatus", "0"));
                o.put("icon", u.optString("icon", BASE + "files/seed_icon_expert.png"));
                l.add(o);
            }
            return ok("成功", page(r, l));
        });
        route("Shop/get_shop_company_news", r -> {
            String cid = company(r.need("companyId", "缺少企业编号")).optString("cid");
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject n : newest(where("company_news", "companyId", cid))) l.add(pick(n, "id title thumb description"));
            return ok("成功", page(r, l));
        });
        route("Shop/get_shop_company_news_detail", r -> {
            JSONObject n = find("company_news", "id", r.need("Id", "缺少动态编号"));
            if (n == null) throw fail("内容不存在或已删除");
            JSONObject d = pick(n, "title inputtime=addtime");
            d.put("content", Media.dark(n.optString("content"), r));
            return ok("成功", d);
        });
        route("Shop/get_shop_company_tech", r -> {
            String cid = company(r.need("companyId", "缺少企业编号")).optString("cid"), cat = r.p("catId");
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject n : newest(where("news", "module", "tech")))
                if (cid.equals(n.optString("companyId")) && (cat.isEmpty() || cat.equals(n.optString("catid"))))
                    l.add(pick(n, "id title thumb description module"));
            return ok("成功", page(r, l));
        });

        // ---------- 产品 ----------
        route("Shop/get_shop_product_detail", r -> {
            String id = r.need("Id", "缺少产品编号");
            JSONObject g = find("products", "id", id);
            if (g == null) throw fail("产品不存在或已下架");
            JSONObject d = pick(g, "id title thumb");
            d.put("introduce", Media.dark(g.optString("introduce"), r));
            d.put("linkurl", Media.webPage("product_" + id, g.optString("title"), g.optString("introduce")));
            d.put("status", Media.favStatus(r, "product", id));
            JSONArray pics = new JSONArray(), cases = new JSONArray(), wen = new JSONArray();
            JSONArray urls = g.optJSONArray("pic_urls");
            for (int i = 0; urls != null && i < urls.length(); i++) pics.put(new JSONObject().put("url", urls.optString(i)));
            JSONArray ids = g.optJSONArray("cases");
            for (int i = 0; ids != null && i < ids.length(); i++)
                for (JSONObject n : where("news", "id", ids.optString(i)))
                    if ("tech".equals(n.optString("module"))) cases.put(pick(n, "Id=id title module"));
            List<JSONObject> q = questions(id);
            for (int i = 0; i < Math.min(3, q.size()); i++) wen.put(q.get(i));
            d.put("pic_urls", pics);
            d.put("company", pick(company(g.optString("companyId")), "cid introduce logo name"));
            d.put("caselist", cases);
            d.put("wenlist", wen);
            return ok("成功", d);
        });
        route("Shop/add_shop_product_guestbook", r -> {
            JSONObject u = user(r);
            String id = r.need("Id", "缺少产品编号");
            if (find("products", "id", id) == null) throw fail("产品不存在或已下架");
            JSONObject q = new JSONObject();
            q.put("pid", id);
            q.put("uid", u.optString("uid"));
            q.put("title", r.need("content", "请输入留言内容"));
            q.put("message", "");
            insert("guestbooks", q, "id");
            return ok("留言成功", new JSONArray().put(wen(q)));
        });
        route("Shop/get_shop_querylist", r -> ok("成功", page(r, questions(r.need("pId", "缺少产品编号")))));

        // ---------- 会议 ----------
        route("Credit/meeting_introduce", r -> {
            JSONObject m = meeting(r);
            JSONObject d = pick(m, "id title thumb description starttime codestatus");
            d.put("content", Media.dark(m.optString("content"), r));
            d.put("rule", Media.dark(m.optString("rule"), r));
            d.put("linkurl", Media.webPage("meeting_" + m.optString("id"), m.optString("title"), m.optString("content")));
            d.put("status", status(m, r.p("userId").isEmpty() ? null : user(r)));
            return ok("成功", d);
        });
        route("Credit/meeting_signature", r -> {
            JSONObject u = user(r), m = meeting(r);
            if ("1".equals(m.optString("ended"))) throw fail("活动已结束");
            if (sign(m, u) != null) throw fail("您已签到");
            if ("1".equals(m.optString("codestatus")) && !m.optString("code").equals(r.p("code"))) throw fail("签到码错误");
            JSONObject s = new JSONObject();
            s.put("meetid", m.optString("id"));
            s.put("uid", u.optString("uid"));
            s.put("used", 0);
            insert("meeting_signs", s, null);
            return ok("签到成功", status(m, u));
        });
        route("Credit/meeting_lottery_list", r -> {
            JSONObject u = user(r), m = meeting(r);
            JSONObject s = drawable(m, u);
            JSONArray a = new JSONArray(), prizes = m.optJSONArray("prizes");
            for (int i = 0; i < prizes.length(); i++) a.put(pick(prizes.getJSONObject(i), "title thumb"));
            return ok("成功", a).put("times", String.valueOf(m.optInt("times") - s.optInt("used")));
        });
        route("Credit/get_lottery_product", r -> {
            JSONObject u = user(r), m = meeting(r);
            JSONObject s = drawable(m, u);
            if (s.optInt("used") >= m.optInt("times")) throw fail("很遗憾，您已经没有抽奖机会了！");
            JSONArray prizes = m.optJSONArray("prizes");
            int total = 0, pick = 0;
            for (int i = 0; i < prizes.length(); i++) total += prizes.getJSONObject(i).optInt("rate");
            for (int x = rnd.nextInt(Math.max(1, total)); pick < prizes.length() - 1; pick++) {
                x -= prizes.getJSONObject(pick).optInt("rate");
                if (x < 0) break;
            }
            s.put("used", s.optInt("used") + 1);
            JSONObject p = prizes.getJSONObject(pick);
            String msg = "很遗憾，这次没有抽中，再接再厉！";
            if ("1".equals(p.optString("prize"))) {
                JSONObject rec = pick(p, "title thumb");
                rec.put("uid", u.optString("uid"));
                rec.put("meetid", m.optString("id"));
                rec.put("meetname", m.optString("title"));
                rec.put("dateline", now());
                rec.put("change", "待领取");
                rec.put("count", "1");
                rec.put("status", "0");
                insert("lottery_records", rec, "id");
                msg = "恭喜您抽中了" + p.optString("title") + "！";
            }
            return ok(msg, "").put("lotteryid", String.valueOf(pick));
        });
        route("Credit/my_lottery_record", r -> {
            JSONObject u = user(r);
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject rec : newest(where("lottery_records", "uid", u.optString("uid"))))
                l.add(pick(rec, "id title thumb meetname dateline change count status"));
            return ok("成功", page(r, l));
        });
    }

    /** 筛选项为空或"全部"时不筛选 */
    static boolean match(Req r, String key, JSONObject c) {
        String v = r.p(key);
        return v.isEmpty() || "全部".equals(v) || v.equals(c.optString(key));
    }

    static JSONObject company(String cid) {
        JSONObject c = find("companies", "cid", cid);
        if (c == null) throw fail("企业不存在");
        return c;
    }

    /** 产品的留言，新的在前 */
    static List<JSONObject> questions(String pid) throws Exception {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject q : newest(where("guestbooks", "pid", pid))) l.add(wen(q));
        return l;
    }

    static JSONObject wen(JSONObject q) throws Exception {
        JSONObject u = find("users", "uid", q.optString("uid")), o = pick(q, "addtime title message");
        o.put("name", u == null ? "" : Media.name(u));
        return o;
    }

    static JSONObject meeting(Req r) {
        JSONObject m = find("meetings", "id", r.need("Id", "缺少会议编号"));
        if (m == null) throw fail("会议不存在");
        return m;
    }

    static JSONObject sign(JSONObject m, JSONObject u) {
        for (JSONObject s : where("meeting_signs", "meetid", m.optString("id"))) if (u.optString("uid").equals(s.optString("uid"))) return s;
        return null;
    }

    /** 0 待签到，1 可抽奖，7 已抽完，8 已结束 */
    static String status(JSONObject m, JSONObject u) {
        if ("1".equals(m.optString("ended"))) return "8";
        JSONObject s = u == null ? null : sign(m, u);
        if (s == null) return "0";
        return s.optInt("used") < m.optInt("times") ? "1" : "7";
    }

    /** 已签到且活动未结束时的签到记录 */
    static JSONObject drawable(JSONObject m, JSONObject u) {
        if ("1".equals(m.optString("ended"))) throw fail("活动已结束");
        JSONObject s = sign(m, u);
        if (s == null) throw fail("请先签到");
        return s;
    }
}
