/* Backend stand-in, media: news (menu, banner, lists and search, the detail, comments and their likes),
   the pest gallery (menus, index, lists, detail) and videos (lists, detail, the video files). Seed data:
   data-media.json beside data.json. */
package backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import static backend.Backend.*;

public class Media {

    public static void register() throws Exception {
        merge("data-media.json");
        for (JSONObject v : rows("videos")) files.put(videoFile(v), videoBytes(v));

        // ---------- 资讯 ----------
        route("News/get_pushMessage_menu", r -> ok("成功", db.optJSONArray("news_menu")));
        route("News/get_pushMessage_hot", r -> {
            JSONArray a = new JSONArray();
            for (JSONObject n : news(r.p("catId"), "")) if ("1".equals(n.optString("hot"))) a.put(pick(n, "id title thumb modelid module catid"));
            if (a.length() == 0) throw fail("暂无推荐");
            return ok("成功", a);
        });
        route("News/get_pushMessage_list", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject n : news(r.p("catId"), r.p("keyword"))) l.add(pick(n, "id module title addtime thumb description modelid"));
            return ok("成功", page(r, l));
        });
        route("Mpublic/mpublic_module_detail", r -> {
            String id = r.need("Id", "缺少内容编号"), module = r.p("module").isEmpty() ? "news" : r.p("module");
            JSONObject n = null;
            for (JSONObject o : where("news", "id", id)) if (module.equals(o.optString("module"))) n = o;
            if (n == null) throw fail("内容不存在或已删除");
            JSONObject d = pick(n, "title addtime description thumb catid");
            d.put("content", dark(n.optString("content"), r));
            d.put("linkurl", webPage(module + "_" + id, n.optString("title"), n.optString("content")));
            d.put("favstatus", favStatus(r, module, id));
            return ok("成功", new JSONArray().put(d));
        });
        route("News/get_pushMessage_comments", r -> {
            String id = r.need("Id", "缺少内容编号");
            List<JSONObject> l = comments(r.p("catId"), id);
            // detail：详情页只显示最新几条；all：分页的全部评论
            if ("detail".equals(r.p("action"))) {
                if (l.isEmpty()) throw fail("暂无评论");
                return ok("成功", new JSONArray(l.subList(0, Math.min(3, l.size()))));
            }
            return ok("成功", page(r, l));
        });
        route("News/add_pushMessage_comments", r -> {
            JSONObject u = user(r);
            JSONObject c = new JSONObject();
            c.put("itemid", r.need("Id", "缺少内容编号"));
            c.put("catid", r.need("catId", "缺少内容分类"));
            c.put("content", r.need("content", "请输入评论内容"));
            c.put("uid", u.optString("uid"));
            c.put("support", "0");
            insert("news_comments", c, "id");
            return ok("评论成功", "");
        });
        route("News/add_comment_digg", r -> {
            JSONObject u = user(r);
            JSONObject c = find("news_comments", "id", r.need("Id", "缺少评论编号"));
            if (c == null) throw fail("评论不存在或已删除");
            for (JSONObject d : where("comment_diggs", "cid", c.optString("id")))
                if (u.optString("uid").equals(d.optString("uid"))) throw fail("您已经赞过了");
            insert("comment_diggs", new JSONObject().put("cid", c.optString("id")).put("uid", u.optString("uid")), null);
            c.put("support", String.valueOf(c.optInt("support") + 1));
            return ok("点赞成功", "");
        });

        // ---------- 病虫害图库 ----------
        route("Gallery/get_gallery_menu_four", r -> ok("成功", db.optJSONArray("gallery_menu")));
        route("Gallery/get_gallery_index", r -> {
            JSONArray a = new JSONArray();
            for (JSONObject t : children(db.optJSONArray("gallery_menu"), "types_1")) {
                JSONArray pics = new JSONArray();
                for (JSONObject p : pests(t.optString("catid"), "")) if (pics.length() < 4) pics.put(pick(p, "id thumb title"));
                if (pics.length() > 0) a.put(pick(t, "catid catname").put("picturelist", pics));
            }
            if (a.length() == 0) throw fail("暂无数据");
            return ok("成功", a);
        });
        route("Gallery/get_gallery_list", r -> {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject p : pests(r.p("catId"), r.p("keyword"))) l.add(pick(p, "id thumb title"));
            return ok("成功", page(r, l));
        });
        route("Gallery/get_gallery_detail", r -> {
            String id = r.need("Id", "缺少图片编号");
            JSONObject p = find("pests", "id", id);
            if (p == null) throw fail("内容不存在或已删除");
            JSONObject d = pick(p, "id title thumb updatetime catid");
            d.put("introduce", dark(p.optString("introduce"), r));
            d.put("linkurl", webPage("pic_" + id, p.optString("title"), p.optString("introduce")));
            d.put("status", favStatus(r, "pic", id));
            JSONArray pics = new JSONArray(), prods = new JSONArray();
            JSONArray urls = p.optJSONArray("pic_urls");
            for (int i = 0; urls != null && i < urls.length(); i++) pics.put(new JSONObject().put("url", urls.optString(i)));
            JSONArray ids = p.optJSONArray("products");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject g = find("products", "id", ids.optString(i));
                if (g != null) prods.put(pick(g, "id title pic_url=thumb"));
            }
            d.put("pic_urls", pics);
            d.put("products", prods);
            return ok("成功", d);
        });

        // ---------- 视频 ----------
        route("Video/get_video_list", r -> {
            String cat = r.p("catId"), kw = r.p("keyword");
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject v : newest(rows("videos")))
                if ((cat.isEmpty() || cat.equals(v.optString("catid"))) && (v.optString("title") + v.optString("description")).contains(kw))
                    l.add(pick(v, "id thumb title"));
            return ok("成功", page(r, l));
        });
        route("Video/get_video_detail", r -> {
            String id = r.need("Id", "缺少视频编号");
            JSONObject v = find("videos", "id", id);
            if (v == null) throw fail("视频不存在或已删除");
            v.put("views", String.valueOf(v.optInt("views") + 1));
            String cat = v.optString("catid");
            JSONObject c = find("video_cats", "catid", cat);
            JSONObject d = pick(v, "title thumb description views addtime username content catid");
            d.put("catname", c == null ? "" : c.optString("catname"));
            d.put("comments", comments(cat, id).size());
            int fav = 0;
            for (JSONObject f : where("favorites", "module", "video")) if (id.equals(f.optString("id"))) fav++;
            d.put("favtimes", fav);
            d.put("linkurl", webPage("video_" + id, v.optString("title"), v.optString("content")));
            long secs = videoBytes(v).length / 125000;
            d.put("duration", String.format("%02d:%02d", secs / 60, secs % 60));
            JSONArray rel = new JSONArray();
            String next = "";
            List<JSONObject> same = where("videos", "catid", cat);
            for (int i = 0; i < same.size(); i++) {
                rel.put(pick(same.get(i), "id thumb title"));
                if (same.get(i) == v && i + 1 < same.size()) next = same.get(i + 1).optString("id");
            }
            d.put("nextid", next);
            d.put("relation", rel);
            d.put("urloptions", new JSONArray().put(new JSONObject().put("url", BASE + "files/" + videoFile(v))));
            d.put("status", favStatus(r, "video", id));
            return ok("成功", d);
        });
    }

    /** 菜单中的资讯（module 为 news）；catId 为空或 9999（推荐）时为全部，新的在前 */
    static List<JSONObject> news(String cat, String kw) {
        Set<String> cats = new HashSet<String>();
        JSONArray menu = db.optJSONArray("news_menu");
        for (int i = 0; menu != null && i < menu.length(); i++) cats.add(menu.optJSONObject(i).optString("catid"));
        boolean all = cat.isEmpty() || "9999".equals(cat);
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject n : newest(where("news", "module", "news"))) {
            String c = n.optString("catid");
            if (cats.contains(c) && (all || cat.equals(c)) && (n.optString("title") + n.optString("description")).contains(kw)) l.add(n);
        }
        return l;
    }

    /** 一条内容（分类 catId、编号 Id）的评论，新的在前 */
    static List<JSONObject> comments(String cat, String id) throws Exception {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject c : newest(where("news_comments", "itemid", id))) {
            if (!cat.equals(c.optString("catid"))) continue;
            JSONObject u = find("users", "uid", c.optString("uid"));
            JSONObject o = pick(c, "id content creat_at=addtime support userid=uid");
            o.put("username", u == null ? "" : name(u));
            o.put("avatar", u == null ? "" : u.optString("avatar"));
            o.put("area", u == null ? "" : u.optString("resideprovince") + u.optString("residecity"));
            l.add(o);
        }
        return l;
    }

    /** 图库分类 catId 及其下级分类中的病虫害；catId 为空时为全部 */
    static List<JSONObject> pests(String cat, String kw) {
        Set<String> cats = new HashSet<String>();
        if (!cat.isEmpty()) subtree(db.optJSONArray("gallery_menu"), cat, false, cats);
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject p : rows("pests"))
            if ((cat.isEmpty() || cats.contains(p.optString("catid"))) && p.optString("title").contains(kw)) l.add(p);
        return l;
    }

    /** 菜单树（types_1、types_2、types_3 各级）中 cat 及其下级的 catid */
    static void subtree(JSONArray a, String cat, boolean in, Set<String> out) {
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            boolean here = in || cat.equals(o.optString("catid"));
            if (here && o.has("catid")) out.add(o.optString("catid"));
            for (String k : new String[] {"types_1", "types_2", "types_3"}) subtree(o.optJSONArray(k), cat, here, out);
        }
    }

    /** 菜单树各项下 key 数组中的项（第一级各栏的 types_1 合起来） */
    static List<JSONObject> children(JSONArray a, String key) {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONArray c = a.optJSONObject(i).optJSONArray(key);
            for (int j = 0; c != null && j < c.length(); j++) l.add(c.optJSONObject(j));
        }
        return l;
    }

    /** 收藏状态："1" 已收藏；未登录为 "0"，登录失效为 510 */
    static String favStatus(Req r, String module, String id) {
        if (r.p("userId").isEmpty()) return "0";
        return Favorites.has(user(r).optString("uid"), module, id) ? "1" : "0";
    }

    static String name(JSONObject u) { return u.optString("realname").isEmpty() ? u.optString("userName") : u.optString("realname"); }

    /** isdark 为 1 时以深色底显示 */
    static String dark(String html, Req r) {
        return "1".equals(r.p("isdark")) ? "<div style=\"background:#1e1e1e;color:#cccccc\">" + html + "</div>" : html;
    }

    /** 内容的网页（分享的链接），返回其地址 */
    static String webPage(String key, String title, String html) throws Exception {
        String name = "page_" + key + ".html";
        files.put(name, ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                + title + "</h3>" + html + "</body></html>").getBytes("UTF-8"));
        return BASE + "files/" + name;
    }

    /** 表中已有与 o 各字段相同的行 */
    static boolean has(String t, JSONObject o) {
        for (JSONObject x : rows(t)) {
            boolean same = true;
            for (String k : keys(o)) same &= o.opt(k).toString().equals(String.valueOf(x.opt(k)));
            if (same) return true;
        }
        return false;
    }

    static List<String> keys(JSONObject o) {
        List<String> l = new ArrayList<String>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) l.add(it.next());
        return l;
    }

    static String videoFile(JSONObject v) { return "video_" + v.optString("id") + ".mp4"; }

    /** 视频文件：按编号生成的字节，250000 至 500000 字节（播放器按 125000 字节一秒计时长） */
    static byte[] videoBytes(JSONObject v) {
        byte[] b = files.get(videoFile(v));
        if (b != null) return b;
        b = new byte[250000 + v.optInt("id") % 3 * 125000];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (i * 31 + v.optInt("id"));
        return b;
    }

    /** 把 data.json 旁的种子文件 name 并入数据：新表整个放入，已有的表按 id（企业为 cid）补字段或追加行 */
    static void merge(String name) throws Exception {
        File f = new File(new File(System.getProperty("backend.data", "stubs/server/backend/data.json")).getParentFile(), name);
        InputStream in = f.exists() ? new FileInputStream(f) : Backend.class.getResourceAsStream(name);
        if (in == null) return;
        JSONObject d = new JSONObject(new String(readAll(in), "UTF-8"));
        for (String t : keys(d)) {
            JSONArray a = d.optJSONArray(t);
            if (a == null) { db.put(t, d.get(t)); continue; }
            if (!db.has(t)) db.put(t, new JSONArray());
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                String k = "companies".equals(t) ? "cid" : "id";
                JSONObject old = o.has(k) ? find(t, k, o.optString(k)) : null;
                if (old == null && !o.has(k) && has(t, o)) continue;
                if (o.has(k)) o.put("seq", ++seq);
                if (old != null) for (String x : keys(o)) old.put(x, o.get(x));
                else db.getJSONArray(t).put(o);
            }
        }
    }
}
