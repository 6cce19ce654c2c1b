/* Backend stand-in, favourites: add or remove a favourite (or a follow) by module and id, and list a
   user's favourites of one module with the fields that the collect screens read. */
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import static backend.Backend.*;

public class Favorites {
    /** module -> 表名、主键、列表输出字段（出键=源键） */
    static final String[][] MODULES = {
            {"thread", "questions", "tid", "id=tid title"},
            {"pic", "pests", "id", "id thumb title"},
            {"product", "products", "id", "id thumb title company"},
            {"video", "videos", "id", "id thumb title catid description"},
            {"expert", "users", "uid", "id=uid avatar realname company position"},
            {"mpublic", "hospitals", "mid", "mid logo title=name introduce mptype"},
            {"type", "crops", "fid", "id=fid thumb title=name"},
            {"shop", "companies", "cid", "id=cid logo title=name introduce"},
            {"news", "news", "id", "id title module"},
            {"tech", "news", "id", "id title module"},
            {"blog", "news", "id", "id title module"}};

    public static void register() {
        route("Favorite/user_opr_favorite", r -> {
            JSONObject u = user(r);
            String[] m = module(r.p("module"));
            String uid = u.optString("uid"), act = r.p("action");
            // 收藏列表的删除以逗号连接多个编号（末尾带逗号）
            List<String> ids = new ArrayList<String>();
            for (String id : r.p("Id").split(",")) if (!id.trim().isEmpty()) ids.add(id.trim());
            if (ids.isEmpty()) throw fail("缺少收藏内容");
            if (!"add".equals(act) && !"cancel".equals(act)) throw fail("参数错误");
            for (String id : ids) if (item(m, id) == null) throw fail("内容不存在或已删除");
            String word = "expert".equals(m[0]) || "type".equals(m[0]) ? "关注" : "收藏";
            for (String id : ids) {
                JSONObject f = fav(uid, m[0], id);
                if ("add".equals(act) && f == null) {
                    f = new JSONObject();
                    f.put("uid", uid);
                    f.put("module", m[0]);
                    f.put("id", id);
                    insert("favorites", f, null);
                } else if ("cancel".equals(act) && f != null) delete("favorites", f);
            }
            return ok("add".equals(act) ? word + "成功" : "已取消" + word, "1");
        });
        route("Favorite/get_user_favorite_lists", r -> {
            JSONObject u = user(r);
            String[] m = module(r.p("module"));
            String kw = r.p("keyword");
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject f : newest(where("favorites", "uid", u.optString("uid")))) {
                JSONObject it = m[0].equals(f.optString("module")) ? item(m, f.optString("id")) : null;
                if (it == null) continue;
                JSONObject o = pick(it, m[3]);
                if (kw.isEmpty() || (o.optString("title") + o.optString("realname")).contains(kw)) l.add(o);
            }
            return ok("成功", page(r, l));
        });
    }

    /** 用户是否已收藏（关注） */
    public static boolean has(String uid, String module, String id) { return fav(uid, module, id) != null; }

    static JSONObject fav(String uid, String module, String id) {
        for (JSONObject f : where("favorites", "uid", uid))
            if (module.equals(f.optString("module")) && id.equals(f.optString("id"))) return f;
        return null;
    }

    static String[] module(String name) {
        for (String[] m : MODULES) if (m[0].equals(name)) return m;
        throw fail("参数错误");
    }

    /** 被收藏的内容；资讯表按 module 区分 news、tech、blog */
    static JSONObject item(String[] m, String id) {
        for (JSONObject o : where(m[1], m[2], id))
            if (!"news".equals(m[1]) || m[0].equals(o.optString("module"))) return o;
        return null;
    }
}
