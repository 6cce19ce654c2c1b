/* Backend stand-in, experts and personal pages: expert list and search (also per hospital), a member's home
   page with counts, likes, followers and follows, the member's questions, articles, companies and hospitals;
   "fengcai" posts (Show/*): publish with photos, list, detail, comments, likes. */
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static backend.Backend.*;
import static backend.Questions.*;

public class Experts {

    public static void register() {
        route("Expert/get_wen_expert_list", r -> {
            String kw = r.p("keyword"), mid = r.p("mId");
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject e : experts()) {
                if (!mid.isEmpty() && !hospitals(e.optString("uid")).contains(mid)) continue;
                if (!kw.isEmpty() && !(display(e) + e.optString("company") + e.optString("position") + e.optString("skills") + e.optString("bio")).contains(kw)) continue;
                l.add(e);
            }
            JSONArray pg = page(r, l), out = new JSONArray();
            for (int i = 0; i < pg.length(); i++) {
                JSONObject e = pg.getJSONObject(i), o = pick(e, "id=uid position company introduce=bio avatar");
                o.put("name", display(e));
                o.put("mobilestatus", e.optString("mobilestatus", "0"));
                o.put("icon", e.optString("icon", BASE + "files/seed_icon_expert.png"));
                out.put(o);
            }
            return ok("成功", new JSONObject().put("experts", out));
        });
        route("Expert/get_person_homepage", r -> {
            JSONObject me = viewer(r), u = find("users", "uid", r.need("Id", "缺少用户"));
            if (u == null) return ok("该用户已注销", new JSONObject().put("cancelstatus", "1"));
            String id = u.optString("uid"), my = me == null ? "" : me.optString("uid");
            JSONObject d = pick(u, "identity avatar position company residecity username=userName name=realname skill=skills introduce=bio");
            d.put("cancelstatus", "0");
            d.put("groupname", group(u));
            d.put("grouptitle", group(u));
            d.put("status", Favorites.has(my, "expert", id) ? "1" : "0");
            d.put("iszan", liked(my, id) ? "1" : "0");
            d.put("digzan", String.valueOf(where("expert_zans", "id", id).size()));
            d.put("follower", String.valueOf(follows(id, 1).size()));
            d.put("tofollower", String.valueOf(follows(id, 2).size()));
            d.put("posts", String.valueOf(Accounts.centre(id, "answer").size()));
            d.put("threads", String.valueOf(Accounts.centre(id, "ask").size()));
            d.put("tech", String.valueOf(blogs(id).size()));
            d.put("feicai", String.valueOf(where("shows", "authorid", id).size()));
            d.put("linkurl", BASE + "Expert/get_person_homepage?Id=" + id);
            StringBuilder forum = new StringBuilder();
            for (JSONObject c : rows("crops"))
                if (Favorites.has(id, "type", c.optString("fid"))) forum.append(forum.length() > 0 ? "、" : "").append(c.optString("name"));
            d.put("forum", forum.toString());
            return ok("成功", d);
        });
        route("Expert/add_expert_dianzan", r -> {
            JSONObject u = user(r), e = member(r);
            if (liked(u.optString("uid"), e.optString("uid"))) throw fail("您已经赞过了");
            JSONObject z = new JSONObject();
            z.put("uid", u.optString("uid"));
            z.put("id", e.optString("uid"));
            insert("expert_zans", z, null);
            return ok("点赞成功", String.valueOf(where("expert_zans", "id", e.optString("uid")).size()));
        });
        route("Expert/get_user_follower", r -> {
            int type = r.num("type", 1);
            if (type != 1 && type != 2) throw fail("参数错误");
            JSONArray pg = page(r, follows(member(r).optString("uid"), type)), out = new JSONArray();
            for (int i = 0; i < pg.length(); i++) {
                JSONObject u = pg.getJSONObject(i), o = pick(u, "uid avatar");
                o.put("name", display(u));
                out.put(o);
            }
            return ok("成功", out);
        });
        route("Expert/get_wen_expert_threadlist", r -> ok("成功", questions(r, "answer")));
        route("Show/get_user_wen_list", r -> {
            String a = r.p("action");
            if (!"answer".equals(a) && !"ask".equals(a)) throw fail("参数错误");
            return ok("成功", questions(r, a));
        });
        route("Expert/get_wen_expert_bloglist", r -> {
            JSONArray pg = page(r, blogs(member(r).optString("uid"))), out = new JSONArray();
            for (int i = 0; i < pg.length(); i++) out.put(pick(pg.getJSONObject(i), "id title addtime message=description pic=thumb module"));
            return ok("成功", out);
        });
        route("Show/get_home_blog", r -> {
            JSONArray pg = page(r, blogs(member(r).optString("uid"))), out = new JSONArray();
            for (int i = 0; i < pg.length(); i++) {
                JSONObject b = pg.getJSONObject(i), o = pick(b, "id addtime title");
                int n = 0;
                for (JSONObject c : where("news_comments", "itemid", b.optString("id"))) if (b.optString("catid").equals(c.optString("catid"))) n++;
                o.put("replynum", String.valueOf(n));
                out.put(o);
            }
            return ok("成功", out);
        });
        route("Expert/get_wen_expert_companylist", r -> {
            String id = member(r).optString("uid");
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject ce : where("company_experts", "uid", id)) {
                JSONObject c = find("companies", "cid", ce.optString("cid"));
                if (c != null) l.add(pick(c, "cid introduce logo name"));
            }
            return ok("成功", page(r, l));
        });
        route("Expert/get_my_join_hospital", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (String mid : hospitals(user(r).optString("uid"))) {
                JSONObject h = find("hospitals", "mid", mid);
                if (h == null) continue;
                JSONObject o = pick(h, "mid logo title=name mptype");
                o.put("zuowu", h.optString("zuowu", h.optString("introduce")));
                l.add(o);
            }
            return ok("成功", page(r, l));
        });

        route("Show/add_my_show", r -> {
            JSONObject u = user(r), s = new JSONObject();
            String content = r.need("content", "请输入内容");
            JSONObject c = find("crops", "fid", r.need("fId", "请选择类型"));
            if (c == null) throw fail("类型不存在");
            s.put("fid", c.optString("fid"));
            s.put("name", c.optString("name"));
            author(s, u);
            s.put("realname", u.optString("realname"));
            s.put("content", content);
            JSONArray pics = saveAll(r);
            s.put("pic_urls", pics);
            s.put("pic_urls_tiny", pics);
            s.put("views", "0");
            s.put("zans", new JSONArray());
            insert("shows", s, "tid");
            s.put("pid", s.optString("tid"));
            return ok("发布成功", pick(s, "tid"));
        });
        route("Show/get_member_show", r -> {
            JSONArray pg = page(r, newest(where("shows", "authorid", member(r).optString("uid")))), out = new JSONArray();
            for (int i = 0; i < pg.length(); i++) out.put(show(pg.getJSONObject(i)));
            return ok("成功", out);
        });
        route("Show/get_show_detail", r -> {
            JSONObject me = viewer(r), s = show(r.need("Id", "缺少内容"));
            String my = me == null ? "" : me.optString("uid");
            s.put("views", String.valueOf(num(s.optString("views")) + 1));
            JSONObject d = show(s);
            d.put("id", s.optString("tid"));
            d.put("pid", s.optString("pid", s.optString("tid")));
            d.put("urls", arr(s, "pic_urls"));
            d.put("urls_tiny", arr(s, "pic_urls_tiny"));
            d.put("iszan", has(arr(s, "zans"), my) >= 0 ? "1" : "0");
            d.put("digzan", String.valueOf(arr(s, "zans").length()));
            d.put("comments_count", d.optString("replies"));
            d.put("isfollower", Favorites.has(my, "expert", s.optString("authorid")) ? "1" : "0");
            return ok("成功", d);
        });
        route("Show/get_show_comments", r -> {
            List<JSONObject> l = newest(where("show_comments", "tid", show(r.need("tId", "缺少内容")).optString("tid")));
            JSONObject o;
            try {
                JSONArray pg = page(r, l), out = new JSONArray();
                for (int i = 0; i < pg.length(); i++) out.put(pick(pg.getJSONObject(i), "id pid content author authorid avatar name addtime"));
                o = ok("成功", out);
            } catch (Fail f) {
                o = reply(f.code, f.getMessage(), "");
            }
            o.put("comments_count", String.valueOf(l.size()));
            return o;
        });
        route("Show/add_show_comments", r -> {
            JSONObject u = user(r), s = show(r.need("tId", "缺少内容")), c = new JSONObject();
            c.put("tid", s.optString("tid"));
            author(c, u);
            c.put("name", display(u));
            c.put("content", r.need("content", "请输入评论内容"));
            insert("show_comments", c, "id");
            c.put("pid", c.optString("id"));
            return ok("评论成功", "");
        });
        route("Show/digzan", r -> {
            JSONObject u = user(r), s = show(r.need("tId", "缺少内容"));
            if (!s.has("zans")) s.put("zans", new JSONArray());
            JSONArray z = s.getJSONArray("zans");
            int i = has(z, u.optString("uid"));
            if ("add".equals(r.p("action"))) {
                if (i >= 0) throw fail("您已经赞过了");
                z.put(u.optString("uid"));
                return ok("点赞成功", String.valueOf(z.length()));
            }
            if (!"delete".equals(r.p("action"))) throw fail("参数错误");
            if (i < 0) throw fail("您还没有点赞");
            z.remove(i);
            return ok("已取消点赞", String.valueOf(z.length()));
        });
        route("Show/get_member_crop", r -> {
            JSONObject u = user(r);
            List<String> skills = skills(u);
            JSONArray out = new JSONArray();
            for (JSONObject c : rows("crops"))
                if (skills.contains(c.optString("name")) || Favorites.has(u.optString("uid"), "type", c.optString("fid"))) out.put(pick(c, "fid name"));
            if (out.length() == 0) throw fail("暂无可选类型");
            return ok("成功", out);
        });
    }

    // ---------- 供 Questions 等共用 ----------

    /** 专家（identity 为 1 的用户） */
    static List<JSONObject> experts() { return where("users", "identity", "1"); }

    /** 用户擅长的作物名（skills 以逗号、顿号或空白分隔） */
    static List<String> skills(JSONObject u) {
        List<String> l = new ArrayList<String>();
        for (String s : u.optString("skills").split("[,，、\\s]+")) if (!s.isEmpty()) l.add(s);
        return l;
    }

    /** 专家坐诊的医院 mid（坐诊申请已通过：expert_applies 中 status 为 1） */
    public static List<String> hospitals(String uid) {
        List<String> l = new ArrayList<String>();
        for (JSONObject a : where("expert_applies", "uid", uid)) if ("1".equals(a.optString("status")) && !l.contains(a.optString("mid"))) l.add(a.optString("mid"));
        return l;
    }

    // ---------- 内部 ----------

    /** 请求 Id 所指的用户 */
    static JSONObject member(Req r) {
        JSONObject u = find("users", "uid", r.need("Id", "缺少用户"));
        if (u == null) throw fail("该用户不存在或已注销");
        return u;
    }

    /** type 1：关注 id 的用户（粉丝）；type 2：id 关注的用户；新的在前 */
    static List<JSONObject> follows(String id, int type) {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject f : newest(where("favorites", "module", "expert"))) {
            String other = type == 1 ? (id.equals(f.optString("id")) ? f.optString("uid") : null) : (id.equals(f.optString("uid")) ? f.optString("id") : null);
            JSONObject u = find("users", "uid", other);
            if (u != null) l.add(u);
        }
        return l;
    }

    static boolean liked(String uid, String id) {
        for (JSONObject z : where("expert_zans", "uid", uid)) if (id.equals(z.optString("id"))) return true;
        return false;
    }

    /** 用户发表的文章（资讯表中 authorid 为该用户的行；评论为 news_comments 中 itemid、catid 相同的行），新的在前 */
    static List<JSONObject> blogs(String uid) { return newest(where("news", "authorid", uid)); }

    static JSONArray questions(Req r, String action) throws JSONException {
        JSONArray pg = page(r, Accounts.centre(member(r).optString("uid"), action)), out = new JSONArray();
        for (int i = 0; i < pg.length(); i++) out.put(Accounts.question(pg.getJSONObject(i)));
        return out;
    }

    static JSONObject show(String tid) {
        JSONObject s = find("shows", "tid", tid);
        if (s == null) throw fail("内容不存在或已删除");
        return s;
    }

    /** 风采列表项（ToJson.toFengCaiListJson 所读字段） */
    static JSONObject show(JSONObject s) throws JSONException {
        JSONObject o = pick(s, "tid fid name author authorid realname avatar addtime views content");
        o.put("pic_urls", arr(s, "pic_urls"));
        o.put("pic_urls_tiny", arr(s, "pic_urls_tiny"));
        o.put("attachment", String.valueOf(arr(s, "pic_urls").length()));
        o.put("replies", String.valueOf(where("show_comments", "tid", s.optString("tid")).size()));
        return o;
    }

    static int has(JSONArray a, String v) {
        for (int i = 0; v != null && !v.isEmpty() && i < a.length(); i++) if (v.equals(a.optString(i))) return i;
        return -1;
    }
}
