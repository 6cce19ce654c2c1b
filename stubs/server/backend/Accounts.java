/* Backend stand-in, accounts: captcha api1, SMS codes, register, log in, passwords, binding, profile,
   avatar, counts and red points, QR and promo codes, scan log-in, crops/experts to follow, expert
   applications, account cancellation. */
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static backend.Backend.*;

/**
 * Registers the account request handlers with the shared route table, and keeps short-lived
 * account state in static maps and a set that those handlers share. A captcha challenge from
 * reg_geetest is tied to one device and spent once by captcha(). SMS-checked routes then register,
 * log in or bind, and each success ends in issue(), which gives the account a fresh token. Binding
 * a phone takes two calls: mobile_bind records the pending pair and sms_check_num completes it.
 * Cancelling an account that has a phone needs cancellation_smscode_verify before cancellation.
 * The helpers at the end build users, response JSON, and the question-centre lists with their
 * unread counts.
 */
public class Accounts {
    /** 验证码 challenge -> deviceId */
    static final Map<String, String> challenges = new HashMap<String, String>();
    /** 待绑定：手机号 -> connectId */
    static final Map<String, String> binds = new HashMap<String, String>();
    /** 注销前已通过短信验证的手机号 */
    static final Set<String> cancelChecked = new HashSet<String>();
    /** 扫码登录：Clientid -> {from, appId, state: scan|success|cancle}（测试可读） */
    public static final Map<String, JSONObject> scans = new HashMap<String, JSONObject>();
    /**
     * Only these keys are copied from a user_update_info request; any other parameter is ignored,
     * so uid, token, password or identity cannot be changed through it.
     */
    static final String[] EDITABLE = {"realname", "position", "bio", "company", "gender", "resideprovince", "residecity", "residedist", "skills"};
    /**
     * The question-centre columns: get_int_my_center rejects any other action, and the red points
     * and ask_count both loop over these five.
     */
    static final String[] ACTIONS = {"ask", "answer", "tome", "addwen", "accepted"};

    /**
     * The four maps are cleared first, so each call starts with no pending challenges, binds,
     * cancellation checks or scan records.
     */
    public static void register() {
        challenges.clear(); binds.clear(); cancelChecked.clear(); scans.clear();

        route("User/reg_geetest", r -> {
            // A dashless UUID gives a 32-hex-digit challenge. It is mapped to the requesting
            // deviceId, so captcha() accepts it only from that device and only once.
            String ch = UUID.randomUUID().toString().replace("-", "");
            challenges.put(ch, r.p("deviceId"));
            JSONObject o = new JSONObject();
            o.put("success", 1);
            o.put("gt", config().optString("geetest_id"));
            o.put("challenge", ch);
            o.put("new_captcha", true);
            return o;
        });
        route("User/sms_send_reg", r -> {
            String m = mobile(r, "mobile");
            // The duplicate check runs before captcha(), so a number that is already taken fails
            // without spending the challenge.
            if (find("users", "mobile", m) != null) throw fail("该手机号已注册");
            captcha(r);
            sendSms(m);
            return ok("验证码已发送", "");
        });
        route("User/sms_check_num", r -> {
            String m = r.need("mobile", "请输入手机号");
            checkSms(m, r.p("code"));
            // remove both reads and clears the pending bind. A second check of the same number is
            // therefore treated as a plain verification.
            String cid = binds.remove(m);
            if (cid == null) return ok("验证成功", "");
            JSONObject u = find("users", "connectId", cid);
            // The bind fails if the account behind connectId is gone, or if another user
            // registered the number between mobile_bind and this check.
            if (u == null || find("users", "mobile", m) != null) throw fail("绑定失败，请重试");
            u.put("mobile", m);
            // The code's entry is dropped only after a successful bind, so it cannot be reused.
            // The plain-verification branch above leaves it in place.
            sms.remove(m);
            issue(u);
            JSONObject d = loginJson(u);
            d.put("first", "1"); // 未绑手机的账号此前不能登录，这是它的首次登录
            return ok("绑定成功", d);
        });
        route("User/mobile_bind", r -> {
            // This first binding step needs no captcha. Only an account with an empty mobile may
            // bind, and only to an unused number.
            String m = mobile(r, "mobile"), cid = r.need("connectId", "缺少账号信息");
            JSONObject u = find("users", "connectId", cid);
            if (u == null || !u.optString("mobile").isEmpty()) throw fail("该账号无需绑定手机");
            if (find("users", "mobile", m) != null) throw fail("该手机号已注册");
            sendSms(m);
            binds.put(m, cid);
            return ok("验证码已发送", "");
        });
        route("User/member_reg", r -> {
            String m = mobile(r, "username"), pw = r.need("password", "请输入密码"), ref = r.p("referee");
            // checkSms runs before the duplicate and referee checks, and the code is removed only
            // once the user exists, so a failed registration leaves the code usable.
            checkSms(m, r.p("code"));
            if (find("users", "mobile", m) != null) throw fail("该手机号已注册");
            // The referee may be another user's promo code or their mobile; an empty referee skips
            // the check.
            if (!ref.isEmpty() && find("users", "promo_code", ref) == null && find("users", "mobile", ref) == null) throw fail("推荐人不存在");
            JSONObject u = newUser(m, pw);
            u.put("referee", ref);
            sms.remove(m);
            issue(u);
            return ok("注册成功", loginJson(u));
        });
        route("User/member_login", r -> {
            String m = r.need("mobile", "请输入手机号"), pw = r.need("password", "请输入密码");
            JSONObject u = find("users", "mobile", m);
            // The login name may be either the mobile or the userName. newUser sets both to the
            // mobile, so the second lookup matters only for rows whose userName differs.
            if (u == null) u = find("users", "userName", m);
            // An account whose stored password is empty is refused whatever is sent, so users made
            // by signIn cannot log in by password.
            if (u == null || u.optString("password").isEmpty() || !u.optString("password").equals(pw)) throw fail("账号或密码错误");
            if (u.optString("mobile").isEmpty()) {
                // 没有手机号的账号先绑定手机，绑定成功才登录
                JSONObject d = new JSONObject();
                d.put("connectId", u.optString("connectId"));
                return ok("请先绑定手机号", d);
            }
            issue(u);
            return ok("登录成功", loginJson(u));
        });
        // Password recovery takes three calls. This one sends the code after the captcha.
        // member_backup_repassword checks the code without spending it. member_reset_password
        // checks it again, sets the password and removes the code.
        route("User/member_backup_password", r -> {
            String m = mobile(r, "userName");
            if (find("users", "mobile", m) == null) throw fail("该手机号未注册");
            captcha(r);
            sendSms(m);
            return ok("验证码已发送", "");
        });
        route("User/member_backup_repassword", r -> {
            checkSms(r.need("userName", "请输入手机号"), r.p("code"));
            return ok("验证成功", "1");
        });
        route("User/member_reset_password", r -> {
            String m = r.need("userName", "请输入手机号"), pw = r.need("password", "请输入密码");
            checkSms(m, r.p("code"));
            JSONObject u = find("users", "mobile", m);
            if (u == null) throw fail("该手机号未注册");
            u.put("password", pw);
            // The stored token is blanked, so the token held before the reset no longer equals it.
            u.put("token", "");
            sms.remove(m);
            return ok("密码已重置，请重新登录", "");
        });
        route("User/member_update_password", r -> {
            JSONObject u = user(r);
            String old = r.need("oldpassword", "请输入原密码"), pw = r.need("password", "请输入新密码");
            // Unlike the reset above, this change keeps the current token.
            if (!old.equals(u.optString("password"))) throw fail("原密码错误");
            u.put("password", pw);
            return ok("密码修改成功", "");
        });
        // data 为 1：账号未设密码（第三方登录绑定所建），不能按原密码修改
        route("User/resetpwd", r -> ok("成功", user(r).optString("password").isEmpty() ? 1 : 0));
        route("User/user_update_info", r -> {
            JSONObject u = user(r);
            int n = 0;
            // n counts the fields present in the request. A field sent as an empty string still
            // counts and blanks the stored value.
            for (String k : EDITABLE) if (r.has(k)) { u.put(k, r.p(k)); n++; }
            if (n == 0) throw fail("请填写要修改的内容");
            return ok("修改成功", infoJson(u));
        });
        route("User/member_update_avatar", r -> {
            JSONObject u = user(r);
            if (r.file() == null) throw fail("请选择头像");
            u.put("avatar", saveFile(r.file()));
            JSONObject d = new JSONObject();
            d.put("avatar", u.optString("avatar"));
            return ok("头像已更新", d);
        });
        route("User/member_count_reload", r -> {
            JSONObject u = user(r);
            // baiduId is stored only when sent. The reply is the same infoJson that
            // user_update_info returns.
            if (r.has("baiduId")) u.put("baiduId", r.p("baiduId"));
            return ok("成功", infoJson(u));
        });
        route("User/get_user_redpoint", r -> {
            JSONObject u = user(r), d = new JSONObject();
            // Each column is "1" when unseen() finds at least one question in it with new activity
            // by others, otherwise "0".
            for (String a : ACTIONS) d.put(a, unseen(u, a) > 0 ? "1" : "0");
            return ok("成功", d);
        });
        route("User/get_int_my_center", r -> {
            JSONObject u = user(r);
            String a = r.p("action");
            if (!Arrays.asList(ACTIONS).contains(a)) throw fail("参数错误");
            // Opening the first page (page missing or 1 or less) marks the column as seen at the
            // current seq, which clears its red point until newer rows appear. Later pages leave
            // the mark alone.
            if (r.num("page", 1) <= 1) u.put("seen_" + a, seq);
            JSONArray pg = page(r, centre(u.optString("uid"), a)), out = new JSONArray();
            for (int i = 0; i < pg.length(); i++) out.put(question(pg.getJSONObject(i)));
            return ok("成功", out);
        });
        route("User/GetUserQrcode", r -> {
            JSONObject u = user(r), d = new JSONObject();
            // The displayed name is the realname, or the userName when realname is empty.
            d.put("user_name", u.optString("realname").isEmpty() ? u.optString("userName") : u.optString("realname"));
            d.put("avatar", u.optString("avatar"));
            d.put("member_id", u.optString("uid"));
            d.put("qrcode", qrUrl(u.optString("promo_code")));
            return ok("成功", d);
        });
        route("User/get_my_promo_code", r -> {
            // The promo code goes in data, and the QR image URL is added beside it as a top-level
            // imgurl field.
            JSONObject u = user(r), o = ok("成功", u.optString("promo_code"));
            o.put("imgurl", qrUrl(u.optString("promo_code")));
            return o;
        });
        route("User/post_my_promo_code", r -> {
            JSONObject u = user(r);
            String c = r.need("code", "请输入邀请码");
            // A referee set at registration also blocks this, so an account gets at most one
            // referee. from == u compares object identity, so the self check relies on find and
            // user(r) giving the same row object.
            if (!u.optString("referee").isEmpty()) throw fail("每个账户只能验证一个邀请码");
            JSONObject from = find("users", "promo_code", c);
            if (from == null) throw fail("邀请码不存在");
            if (from == u) throw fail("不能填写自己的邀请码");
            u.put("referee", c);
            return ok("邀请码验证成功", "");
        });
        // Scan log-in takes two calls with the same Clientid, each naming the user by appId rather
        // than by token. The call without OnSubmit records a scan. A later call with OnSubmit,
        // from that same user and while the state is still scan, stores its value as the state.
        // Any value other than success is answered as a cancellation.
        route("User/LongPushMessage", r -> {
            String cid = r.need("Clientid", "二维码无效");
            JSONObject u = find("users", "uid", r.p("appId"));
            if (u == null) throw fail("请先登录");
            JSONObject s = scans.get(cid);
            // A new scan replaces any earlier record for this Clientid, even one that is already
            // confirmed.
            if (!r.has("OnSubmit")) {
                s = new JSONObject();
                s.put("from", r.p("from"));
                s.put("appId", u.optString("uid"));
                s.put("state", "scan");
                scans.put(cid, s);
                return ok("扫码成功", "");
            }
            if (s == null || !s.optString("appId").equals(u.optString("uid")) || !"scan".equals(s.optString("state")))
                throw fail("二维码已失效，请重新扫码");
            s.put("state", r.p("OnSubmit"));
            return ok("success".equals(r.p("OnSubmit")) ? "登录成功" : "已取消登录", "");
        });
        route("User/member_local_push", r -> {
            JSONObject u = user(r);
            String uid = u.optString("uid"), a = r.p("action");
            List<JSONObject> l = new ArrayList<JSONObject>();
            if ("expert".equals(a)) {
                // Every identity-1 user except the caller is listed, unpaged, with status 1 when
                // the caller follows them and 2 when not.
                for (JSONObject e : where("users", "identity", "1")) {
                    if (e == u) continue;
                    JSONObject o = pick(e, "uid avatar realname");
                    o.put("status", Favorites.has(uid, "expert", e.optString("uid")) ? "1" : "2");
                    l.add(o);
                }
                return ok("成功", new JSONArray(l));
            }
            // zuowu lists only crops marked hot and is unpaged; favzuowu lists every crop and is
            // paged. Both use the same 1/2 follow status.
            if (!"zuowu".equals(a) && !"favzuowu".equals(a)) throw fail("参数错误");
            for (JSONObject c : rows("crops")) {
                boolean f = Favorites.has(uid, "type", c.optString("fid"));
                if ("zuowu".equals(a) && !"1".equals(c.optString("hot"))) continue;
                JSONObject o = pick(c, "fid icon name");
                o.put("status", f ? "1" : "2");
                l.add(o);
            }
            return ok("成功", "zuowu".equals(a) ? new JSONArray(l) : page(r, l));
        });
        route("User/member_sin_expert_apply", r -> {
            JSONObject u = user(r);
            // One route serves two requests. idtype expert with no expertid applies to become an
            // expert. Anything else asks for an existing expert to sit at the hospital whose mid
            // is expertid.
            if ("expert".equals(r.p("idtype")) && r.p("expertid").isEmpty()) {
                // 申请成为专家（ExperApplyActivity）
                if (!"0".equals(u.optString("identity"))) throw fail("您已是专家");
                JSONObject a = new JSONObject();
                a.put("uid", u.optString("uid"));
                for (String k : "realname mobile".split(" ")) a.put(k, r.need(k, "请填写完整的申请信息"));
                for (String k : "company position introduce".split(" ")) a.put(k, r.p(k));
                // Any earlier expert application (a row without mid) blocks a new one, regardless
                // of its status.
                for (JSONObject o : where("expert_applies", "uid", u.optString("uid")))
                    if (!o.has("mid")) throw fail("您已提交过申请，请等待审核");
                a.put("idtype", "expert");
                a.put("status", "0");
                insert("expert_applies", a, "id");
                return ok("申请已提交，请等待审核", "");
            }
            String mid = r.need("expertid", "请选择医院");
            if (find("hospitals", "mid", mid) == null) throw fail("该医院不存在");
            if (!"1".equals(u.optString("identity"))) throw fail("只有专家才能申请坐诊");
            // One application per hospital per user. Status is not checked here, so any earlier
            // row for that mid blocks a repeat.
            for (JSONObject a : where("expert_applies", "uid", u.optString("uid")))
                if (mid.equals(a.optString("mid"))) throw fail("您已提交过申请，请等待审核");
            JSONObject a = new JSONObject();
            a.put("uid", u.optString("uid"));
            a.put("mid", mid);
            a.put("idtype", r.p("idtype"));
            a.put("status", "0");
            insert("expert_applies", a, "id");
            return ok("申请已提交，请等待审核", "");
        });
        route("User/cancellation_privcy", r -> {
            JSONObject u = user(r), d = new JSONObject();
            d.put("mobile", u.optString("mobile"));
            d.put("username", u.optString("userName"));
            // step picks the page name: for example, step 2 asks Common.page for cancellation_2.
            d.put("content", Common.page("cancellation_" + r.p("step"), r));
            return ok("成功", d);
        });
        route("User/cancellation_smscode", r -> {
            // Unlike registration and password recovery, this send needs no captcha.
            String m = r.need("mobile", "缺少手机号");
            if (find("users", "mobile", m) == null) throw fail("该手机号未注册");
            sendSms(m);
            return ok("验证码已发送", "");
        });
        route("User/cancellation_smscode_verify", r -> {
            String m = r.need("mobile", "缺少手机号");
            checkSms(m, r.p("code"));
            sms.remove(m);
            // The verified number is remembered until cancellation spends it.
            cancelChecked.add(m);
            return ok("验证成功", "");
        });
        route("User/cancellation", r -> {
            JSONObject u = user(r);
            String m = u.optString("mobile");
            // remove both tests and spends the verification, so one check allows one cancellation;
            // an account with no mobile needs none. Only the user row and the user's own favorites
            // are deleted. Questions, answers, and other users' favorites that point at this user
            // stay.
            if (!m.isEmpty() && !cancelChecked.remove(m)) throw fail("请先完成手机验证");
            delete("users", u);
            for (JSONObject f : where("favorites", "uid", u.optString("uid"))) delete("favorites", f);
            return ok("账号已注销", "");
        });
    }

    // ---------- 测试用 ----------

    /** 以该手机号登录（没有则建普通用户），返回用户行，其 uid、token 即 memberId、token */
    public static synchronized JSONObject signIn(String mobile) throws JSONException {
        // A new number gets a user with an empty password, so it can never log in through
        // member_login. Every call issues a new token that replaces the old one.
        JSONObject u = find("users", "mobile", mobile);
        if (u == null) u = newUser(mobile, "");
        issue(u);
        return u;
    }

    // ---------- 内部 ----------

    static String mobile(Req r, String k) {
        String m = r.need(k, "请输入手机号");
        // The number must be exactly 11 digits starting with 1, for example 12345678901. Spaces,
        // dashes or a country prefix fail.
        if (!m.matches("1\\d{10}")) throw fail("请输入正确的手机号");
        return m;
    }

    /** 滑动验证结果：challenge 须由本服务发给同一设备，validate、seccode 与验证码 SDK 替身的算法一致 */
    static void captcha(Req r) {
        String ch = r.p("geetest_challenge");
        // remove spends the challenge before the device and answer checks. A wrong deviceId,
        // validate or seccode still uses it up, and the client must fetch a new one.
        if (ch.isEmpty() || !r.p("deviceId").equals(challenges.remove(ch))) throw fail("请先完成滑动验证");
        // validate must be Integer.toHexString of the challenge's String.hashCode(), and seccode
        // the same for challenge + "seccode". A negative hash becomes eight hex digits of its
        // two's complement.
        if (!r.p("geetest_validate").equals(Integer.toHexString(ch.hashCode()))
                || !r.p("geetest_seccode").equals(Integer.toHexString((ch + "seccode").hashCode()))) throw fail("验证未通过，请重试");
    }

    static JSONObject newUser(String mobile, String password) throws JSONException {
        JSONObject u = new JSONObject();
        u.put("userName", mobile);
        u.put("mobile", mobile);
        u.put("password", password);
        u.put("avatar", BASE + "files/seed_avatar.png");
        // Every profile field starts as an empty string and every counter as the string "0";
        // identity "0" is an ordinary user.
        for (String k : "realname gender resideprovince residecity residedist bio company position skills referee connectId token".split(" ")) u.put(k, "");
        u.put("identity", "0");
        u.put("credits", "0");
        u.put("newpm", "0");
        u.put("importuser", "0");
        String c;
        // A code is YN plus four zero-padded digits (a draw of 7 gives YN0007), drawn again while
        // any user already holds it.
        do c = "YN" + String.format("%04d", rnd.nextInt(10000)); while (find("users", "promo_code", c) != null);
        u.put("promo_code", c);
        return insert("users", u, "uid");
    }

    /**
     * Each call replaces the token with a new 32-hex-digit value.
     */
    static void issue(JSONObject u) throws JSONException { u.put("token", UUID.randomUUID().toString().replace("-", "")); }

    static JSONObject loginJson(JSONObject u) throws Exception {
        JSONObject o = infoJson(u);
        o.put("token", u.optString("token"));
        return o;
    }

    /** 个人资料与计数（member_count_reload、user_update_info 的 data） */
    static JSONObject infoJson(JSONObject u) throws Exception {
        String uid = u.optString("uid");
        JSONObject o = pick(u, "uid userName avatar realname identity gender resideprovince residecity residedist bio company position skills credits newpm importuser");
        // A stored grouptitle takes precedence. Otherwise identity "1" gives 专家 and any other
        // value gives 普通用户.
        o.put("grouptitle", u.optString("grouptitle", "1".equals(u.optString("identity")) ? "专家" : "普通用户"));
        // self_status is "1" only when both realname and residecity are filled.
        o.put("self_status", u.optString("realname").isEmpty() || u.optString("residecity").isEmpty() ? "0" : "1");
        o.put("qrcode", qrUrl(u.optString("promo_code")));
        int follower = 0, noticer = 0, unseen = 0;
        // follower counts favorites that target this user as an expert; noticer counts the experts
        // this user follows.
        for (JSONObject f : rows("favorites")) {
            if ("expert".equals(f.optString("module")) && uid.equals(f.optString("id"))) follower++;
            if (uid.equals(f.optString("uid")) && "expert".equals(f.optString("module"))) noticer++;
        }
        for (String a : ACTIONS) unseen += unseen(u, a);
        o.put("follower", String.valueOf(follower));
        o.put("noticer", String.valueOf(noticer));
        o.put("ask", String.valueOf(centre(uid, "ask").size()));
        // ask_count sums unseen over all five columns, while ask is the size of the ask column.
        // ask_count, question_count and addwen_count are put as numbers, and the other counts as
        // strings.
        o.put("ask_count", unseen);
        // question_count is the size of the answer column, and addwen_count the size of the tome
        // column.
        o.put("question_count", centre(uid, "answer").size());
        o.put("addwen_count", centre(uid, "tome").size());
        return o;
    }

    /** 我的问答各栏：ask 我问的，answer 我答过的，tome 问我的，addwen 对我回答的追问，accepted 我被采纳的 */
    static List<JSONObject> centre(String uid, String action) {
        List<JSONObject> l = new ArrayList<JSONObject>(), answers = rows("answers");
        for (JSONObject q : rows("questions")) {
            String tid = q.optString("tid");
            // in starts true only for ask, when the caller wrote the question, or for tome, when
            // the caller's uid is in the comma-separated expertId list. The other actions are
            // decided by the question's answers.
            boolean in = "ask".equals(action) ? uid.equals(q.optString("authorid"))
                    : "tome".equals(action) && Arrays.asList(q.optString("expertId").split(",")).contains(uid);
            // Answers are skipped once in is true, so one match is enough. A question joins answer
            // when any answer is the caller's. It joins accepted when such an answer has accepted
            // "1". It joins addwen when someone else's answer has a ppid naming the pid of an
            // answer by the caller.
            for (JSONObject a : answers) {
                if (in || !tid.equals(a.optString("tid"))) continue;
                boolean mine = uid.equals(a.optString("authorid"));
                if ("answer".equals(action)) in = mine;
                if ("accepted".equals(action)) in = mine && "1".equals(a.optString("accepted"));
                if ("addwen".equals(action) && !mine) {
                    JSONObject p = find("answers", "pid", a.optString("ppid"));
                    in = p != null && uid.equals(p.optString("authorid"));
                }
            }
            if (in) l.add(q);
        }
        return newest(l);
    }

    /** 该栏中他人有新动静（问题或回答晚于上次查看）的问题数 */
    static int unseen(JSONObject u, String action) {
        String uid = u.optString("uid");
        // A missing seen mark reads as 0, so before the first visit every row written by others
        // counts.
        long seen = u.optLong("seen_" + action);
        int n = 0;
        for (JSONObject q : centre(uid, action)) {
            // A question is fresh when it or one of its answers was written by someone else with a
            // seq above the mark. For example, with seen 40, the caller's question at seq 35 plus
            // another user's answer at seq 41 counts once.
            boolean fresh = !uid.equals(q.optString("authorid")) && q.optLong("seq") > seen;
            for (JSONObject a : where("answers", "tid", q.optString("tid")))
                fresh |= !uid.equals(a.optString("authorid")) && a.optLong("seq") > seen;
            if (fresh) n++;
        }
        return n;
    }

    /** 问题列表项（ToJson.toKnowledgeJson 所读字段） */
    public static JSONObject question(JSONObject q) throws JSONException {
        JSONObject o = pick(q, "tid fid author authorid title name addtime views avatar area groupname type digest");
        // Picture lists default to empty arrays, so the list item always carries both keys.
        o.put("pic_urls", q.optJSONArray("pic_urls") == null ? new JSONArray() : q.optJSONArray("pic_urls"));
        o.put("pic_urls_tiny", q.optJSONArray("pic_urls_tiny") == null ? new JSONArray() : q.optJSONArray("pic_urls_tiny"));
        JSONArray recent = new JSONArray();
        int replies = 0;
        for (JSONObject a : newest(where("answers", "tid", q.optString("tid")))) {
            // Only top-level answers (empty ppid) count as replies. recentanswer keeps the first
            // two of them in the order that newest() returns.
            if (!a.optString("ppid").isEmpty()) continue;
            replies++;
            if (recent.length() < 2) recent.put(pick(a, "pid authorid name message"));
        }
        o.put("replies", String.valueOf(replies));
        o.put("recentanswer", recent);
        return o;
    }
}
