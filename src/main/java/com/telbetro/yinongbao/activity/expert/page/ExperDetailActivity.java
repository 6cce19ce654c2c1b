/*
 * Shows one member's profile page: a header with avatar, name, counts and actions, and below it a
 * paged list drawn from one of four tabs. On start, GetDataTask fetches the profile into the
 * shared ExperUnit `unit`. On success, setData fills the header and setTab(1) starts
 * GetCommentTask, which pages the selected tab's rows into the ListView. The fields select_pos,
 * pageCount and canload, together with the nullable task fields, coordinate paging, tab switches
 * and retries. A scroll listener estimates the list's scroll offset from recorded row heights,
 * then tints the title bar and shows a floating copy of the tab strip. Follow and like actions
 * post to the server, update `unit` and redraw the affected header parts.
 */
package com.telbetro.yinongbao.activity.expert.page;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.AskActivity;
import com.telbetro.yinongbao.activity.CheckImageActivity;
import com.telbetro.yinongbao.activity.expert.ExperListAttentionActivity;
import com.telbetro.yinongbao.activity.person.edit.UserInfoActivity;
import com.telbetro.yinongbao.adapter.expert.BlogAdapter;
import com.telbetro.yinongbao.adapter.expert.FengCaiAdapter;
import com.telbetro.yinongbao.adapter.knowledge.KnowledgeAdapter;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.helper.ColorHelper;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.IntentToOtherForResult;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.ToJson;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.popup.PopShare;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.exper.BlogUnit;
import com.telbetro.yinongbao.unit.exper.ExperUnit;
import com.telbetro.yinongbao.unit.exper.FengCaiUnit;
import com.telbetro.yinongbao.unit.knowledge.KnowledgeUnit;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 专家二级页面
 */
public class ExperDetailActivity extends Activity implements View.OnClickListener {

    /**
     * Set true by setTab so GetCommentTask shows the wait dialog for a tab switch; loadMore sets
     * it false so later pages show only the footer spinner.
     */
    private boolean change = false;
    private DialogWait pd;
    private ImageView img_expert_zan;
    private View lin_expert_next, view_expert_tab_line;
    /**
     * Scroll thresholds in pixels: height1 controls the title bar, height2 the floating tab strip.
     * onScroll recomputes both from current header view positions.
     */
    private int height1, height2;
    private ImageLoader imageLoader;
    private Bundle bundle;
    private PopShare popShare;
    /**
     * Becomes true only after a showable profile has loaded; onResume checks it so it never
     * touches `unit` before the first successful load.
     */
    private boolean load;
    /**
     * Id of the profile being shown, read from the intent extra "id". It is sent as "Id" with
     * every request and compared with the stored "memberId" to detect the viewer's own page.
     */
    private String uid;
    private SPreferences sp;
    private TextView txt_expert_focus;
    private TextView tv_expert_zan, tv_expert_attention, tv_expert_fans, text_header_title, tv_load_all, tv_expert_content,
            tv_expert_skill, tv_name, tv_type, tv_company;
    private ImageButton btn_share;
    private ExperUnit unit;
    private ListView listView;
    private View footerView, headerView, view_un_connect;
    private View lin_expert_edit, lin_expert_fengcai, lin_expert_ask, lin_expert_focus, progress, lin_expert_content,
            lin_expert_tab;
    /**
     * list_data accumulates every loaded page of the answer and question tabs; list_back is only
     * the initial list handed to each new KnowledgeAdapter, which is then replaced by list_data.
     */
    private List<KnowledgeUnit> list_data, list_back;
    private List<FengCaiUnit> list_back_02, list_data_02;
    private List<BlogUnit> list_data_03;
    /**
     * One-based page number of the next list request. loadMore raises it before a request and
     * lowers it again when no request starts or a later page fails.
     */
    private int pageCount;
    // 判断是否能获取数据
    private boolean canload;
    /**
     * Total row count last reported by onScroll, header and footer included; compared with
     * lastVisibility to detect the bottom.
     */
    private int itemCount;
    /**
     * Each task field is non-null only while that task runs. The starters check it so no two of
     * the same kind run at once, and onPostExecute resets it to null.
     */
    private GetDataTask getDataTask;
    private GetCommentTask getCommentTask;
    private TextView text_expert_tab_01, text_expert_tab_02, text_expert_tab_03, text_expert_tab_04,
            text_expert_tab_next_01, text_expert_tab_next_02, text_expert_tab_next_03, text_expert_tab_next_04;
    private View view_expert_tab_01, view_expert_tab_02, view_expert_tab_03, view_expert_tab_04,
            view_expert_tab_next_01, view_expert_tab_next_02, view_expert_tab_next_03, view_expert_tab_next_04;
    private KnowledgeAdapter adapter;
    private FengCaiAdapter fengCaiAdapter;
    private BlogAdapter blogAdapter;
    private ZanTask zanTask;
    private FocusTask focusTask;
    // 1为回答，2为风采，3为博客，4为提问
    private int select_pos;
    /**
     * Request code for the fengcai release screen; its result is handled in onActivityResult.
     */
    private final int TO_FENG_CAI = 1124;
    private RelativeLayout rela_header_title;
    private TextView text_no_comment;
    /**
     * Index one past the last visible row, so it equals itemCount when the footer is on screen.
     */
    private int lastVisibility;
    /**
     * Last scroll offset computed by the scroll listener's getScrollY.
     */
    private int h;
    private DisplayMetrics dm;
    /**
     * True when the profile response reports cancelstatus "0". When false, setData hides the list
     * and shows the placeholder instead of the header.
     */
    private boolean can_show = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: initData creates dm, sp and the lists that the view setup and adapter
        // use. getData runs last because its callbacks fill views created by the init steps.
        super.onCreate(savedInstanceState);
        DarkHelper.setDark(this);
        setContentView(R.layout.activity_exper_detail);
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        initData();
        initHeader();
        initUnLoad();
        initBodyer();
        getData();
    }

    private void initData() {
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        pd = new DialogWait(this);
        // The caller must pass the profile id under the extra "id".
        uid = getIntent().getExtras().getString("id");
        sp = new SPreferences(ExperDetailActivity.this);
        imageLoader = new ImageLoader(this);
        list_data = new ArrayList<KnowledgeUnit>();
        list_data_02 = new ArrayList<FengCaiUnit>();
        list_data_03 = new ArrayList<BlogUnit>();
        list_back = new ArrayList<KnowledgeUnit>();
        list_back_02 = new ArrayList<FengCaiUnit>();
        load = false;
    }

    /**
     * Shortens the name to max_s - 1 characters plus "..." when it is longer than max_s. For
     * example, with max_s 6, "ABCDEFGH" (8 chars) becomes "ABCDE...", while a 6-character name is
     * shown whole.
     */
    private void setNameText(int max_s, String name) {
        if (name.length() > max_s) {
            tv_name.setText(name.substring(0, max_s - 1) + "...");
        } else
            tv_name.setText(name);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // On the viewer's own page, values edited elsewhere and saved in preferences are copied
        // into `unit` and the header is redrawn. bio and position replace the shown values only
        // when non-empty, so an emptied value keeps the old text.
        if (uid.equals(sp.getStringValues("memberId")) && load) {
            unit.setAvatar(sp.getStringValues("avatar"));
            unit.setName(sp.getStringValues("realname"));
            if (Regular.stringIsNotEmpty(sp.getStringValues("bio")))
                unit.setIntroduce(sp.getStringValues("bio"));
            if (Regular.stringIsNotEmpty(sp.getStringValues("position")))
                unit.setPosition(sp.getStringValues("position"));

            setData();
        }
        // FengCaiDetailActivity leaves a static flag and follow status for this screen. They are
        // applied once and then reset, so the next resume does not apply them again.
        if (FengCaiDetailActivity.changeColl) {
            FengCaiDetailActivity.changeColl = false;
            unit.setStatus(FengCaiDetailActivity.follower);
            FengCaiDetailActivity.follower = "";
            setFocus();
        }
    }

    private void initHeader() {
        findViewById(R.id.rl_header_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        text_header_title = (TextView) findViewById(R.id.tv_header_title);
        // The title stays empty and the bar transparent until the scroll listener sees the page
        // scrolled past the avatar.
        text_header_title.setText("");
        rela_header_title = (RelativeLayout) findViewById(R.id.rela_header_title);
        rela_header_title.setBackgroundColor(getResources().getColor(R.color.no_color));
        btn_share = (ImageButton) findViewById(R.id.btn_share);
        btn_share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // popShare is created only by initShare after a successful load, so taps before
                // that do nothing.
                if (popShare != null)
                    popShare.showPopupWindow();
            }
        });
    }

    /**
     * Display name: the real name when non-empty, otherwise the username.
     */
    private String getName() {
        if (Regular.stringIsNotEmpty(unit.getName())) {
            return unit.getName();
        } else {
            return unit.getUsername();
        }
    }

    /**
     * The share button becomes visible only here, once `unit` holds a showable profile; the popup
     * gets the screen size plus the name, introduction, link and avatar.
     */
    private void initShare() {
        btn_share.setVisibility(View.VISIBLE);
        popShare = new PopShare(this, btn_share, dm.widthPixels, dm.heightPixels, getName(), unit.getIntroduce(),
                unit.getLinkurl(), unit.getAvatar());
    }

    private void initUnLoad() {
        view_un_connect = findViewById(R.id.view_un_connect);
        findViewById(R.id.btn_relord_all).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retry reloads the whole profile; getData ignores the tap while a load is already
                // running.
                getData();
            }
        });
    }

    private void initBodyer() {
        listView = (ListView) findViewById(R.id.list_learn_detail_comment);
        // The header is inflated without a parent and added to the ListView as a header row, so it
        // scrolls together with the list items.
        headerView = getLayoutInflater().inflate(R.layout.view_expert_detail_header, null);

        // Its top edge marks where the in-list tab strip sits, which decides when the floating
        // strip appears.
        lin_expert_next = headerView.findViewById(R.id.lin_expert_next);

        // 头部控件
        iv_photo = (ImageView) headerView.findViewById(R.id.iv_photo);
        iv_photo.setOnClickListener(this);
        tv_name = (TextView) headerView.findViewById(R.id.tv_name);
        tv_type = (TextView) headerView.findViewById(R.id.tv_type);
        tv_company = (TextView) headerView.findViewById(R.id.tv_company);
        txt_expert_focus = (TextView) headerView.findViewById(R.id.txt_expert_focus);
        tv_expert_skill = (TextView) headerView.findViewById(R.id.tv_expert_skill);
        tv_expert_content = (TextView) headerView.findViewById(R.id.tv_expert_content);
        lin_expert_content = headerView.findViewById(R.id.lin_expert_content);
        img_expert_zan = (ImageView) headerView.findViewById(R.id.img_expert_zan);
        tv_expert_zan = (TextView) headerView.findViewById(R.id.tv_expert_zan);
        tv_expert_attention = (TextView) headerView.findViewById(R.id.tv_expert_attention);
        tv_expert_fans = (TextView) headerView.findViewById(R.id.tv_expert_fans);
        lin_expert_ask = headerView.findViewById(R.id.lin_expert_ask);
        lin_expert_ask.setOnClickListener(this);
        lin_expert_focus = headerView.findViewById(R.id.lin_expert_focus);
        lin_expert_focus.setOnClickListener(this);
        lin_expert_edit = headerView.findViewById(R.id.lin_expert_edit);
        lin_expert_edit.setOnClickListener(this);
        lin_expert_fengcai = headerView.findViewById(R.id.lin_expert_fengcai);
        lin_expert_fengcai.setOnClickListener(this);
        headerView.findViewById(R.id.lin_expert_zan).setOnClickListener(this);
        headerView.findViewById(R.id.lin_expert_zan).setOnClickListener(this);
        headerView.findViewById(R.id.lin_expert_attention).setOnClickListener(this);
        headerView.findViewById(R.id.lin_expert_fans).setOnClickListener(this);
        headerView.findViewById(R.id.tv_expert_detail).setOnClickListener(this);

        text_expert_tab_01 = (TextView) headerView.findViewById(R.id.text_expert_tab_01);
        text_expert_tab_02 = (TextView) headerView.findViewById(R.id.text_expert_tab_02);
        text_expert_tab_03 = (TextView) headerView.findViewById(R.id.text_expert_tab_03);
        text_expert_tab_04 = (TextView) headerView.findViewById(R.id.text_expert_tab_04);
        view_expert_tab_01 = headerView.findViewById(R.id.view_expert_tab_01);
        view_expert_tab_02 = headerView.findViewById(R.id.view_expert_tab_02);
        view_expert_tab_03 = headerView.findViewById(R.id.view_expert_tab_03);
        view_expert_tab_04 = headerView.findViewById(R.id.view_expert_tab_04);

        text_expert_tab_01.setOnClickListener(this);
        text_expert_tab_02.setOnClickListener(this);
        text_expert_tab_03.setOnClickListener(this);
        text_expert_tab_04.setOnClickListener(this);

        // 悬浮tab
        text_expert_tab_next_01 = (TextView) findViewById(R.id.text_expert_tab_next_01);
        text_expert_tab_next_02 = (TextView) findViewById(R.id.text_expert_tab_next_02);
        text_expert_tab_next_03 = (TextView) findViewById(R.id.text_expert_tab_next_03);
        text_expert_tab_next_04 = (TextView) findViewById(R.id.text_expert_tab_next_04);
        view_expert_tab_next_01 = findViewById(R.id.view_expert_tab_next_01);
        view_expert_tab_next_02 = findViewById(R.id.view_expert_tab_next_02);
        view_expert_tab_next_03 = findViewById(R.id.view_expert_tab_next_03);
        view_expert_tab_next_04 = findViewById(R.id.view_expert_tab_next_04);

        text_expert_tab_next_01.setOnClickListener(this);
        text_expert_tab_next_02.setOnClickListener(this);
        text_expert_tab_next_03.setOnClickListener(this);
        text_expert_tab_next_04.setOnClickListener(this);
        view_expert_tab_line = findViewById(R.id.view_expert_tab_line);

        // Initial estimate only, a 16:9 height from the screen width: 1080 px gives 1080 / 16 * 9
        // = 67 * 9 = 603 with integer division. The first onScroll overwrites it.
        height1 = (dm.widthPixels / 16 * 9);
        lin_expert_tab = findViewById(R.id.lin_expert_tab);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Maps a list position to the last measured height and top of that row, recorded only
            // while it was the first visible row.
            private SparseArray recordSp = new SparseArray(0);
            private int mCurrentfirstVisibleItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
                // Fires a page load when scrolling stops with the footer in view. For example, 22
                // rows (header, 20 items, footer) with first visible 15 and 7 visible gives
                // lastVisibility 22, so loadMore runs.
                if (itemCount == lastVisibility && arg1 == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Scrolling to bottom of the page

                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastVisibility = firstVisibleItem + visibleItemCount;
                itemCount = totalItemCount;
                // The title threshold is the avatar top minus 30 px. The tab threshold is the
                // in-list tab strip top minus the h_40dp dimension, so the floating strip shows
                // once the in-list one has scrolled that far.
                height1 = iv_photo.getTop() - 30;
                height2 = lin_expert_next.getTop() - getResources().getDimensionPixelOffset(R.dimen.h_40dp);
                mCurrentfirstVisibleItem = firstVisibleItem;
                View firstView = view.getChildAt(0);
                if (null != firstView) {
                    ItemRecod itemRecod = (ItemRecod) recordSp.get(firstVisibleItem);
                    if (null == itemRecod) {
                        itemRecod = new ItemRecod();
                    }
                    itemRecod.height = firstView.getHeight();
                    itemRecod.top = firstView.getTop();
                    // The current first row is re-measured on every scroll event, so its record
                    // always reflects its latest height and top.
                    recordSp.append(firstVisibleItem, itemRecod);

                    h = getScrollY();

                    // Before the profile has loaded there is no name to show, so the title bar and
                    // floating tabs are left as they are.
                    if (unit != null) {
                        if (getScrollY() >= height1) {
                            String name = getName();
                            // Titles longer than 11 characters keep the first 10 plus "...". For
                            // example, "ABCDEFGHIJKL" (12) becomes "ABCDEFGHIJ...", while an
                            // 11-character name is shown whole.
                            if (name.length() > 11) {
                                name = name.substring(0, 10) + "...";
                            }
                            text_header_title.setText(name);
                            rela_header_title.setBackgroundColor(ColorHelper.getHeader(ExperDetailActivity.this));
                        } else {
                            text_header_title.setText("");
                            rela_header_title.setBackgroundColor(getResources().getColor(R.color.no_color));
                        }

                        if (getScrollY() >= height2) {
                            lin_expert_tab.setVisibility(View.VISIBLE);
                            view_expert_tab_line.setVisibility(View.VISIBLE);
                        } else {
                            lin_expert_tab.setVisibility(View.GONE);
                            view_expert_tab_line.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // Estimates the pixel offset by adding the recorded heights of every row above the
            // first visible one and subtracting that row's top, which is negative when it is
            // partly scrolled off. For example, row 0 of height 800 with row 1 first at top -50
            // gives 800 - (-50) = 850.
            private int getScrollY() {
                int height = 0;
                try {
                    for (int i = 0; i < mCurrentfirstVisibleItem; i++) {
                        ItemRecod itemRecod = (ItemRecod) recordSp.get(i);
                        // A row that was never first-visible has no record, so reading its height
                        // throws and the catch below decides the result.
                        height += itemRecod.height;
                    }
                    ItemRecod itemRecod = (ItemRecod) recordSp.get(mCurrentfirstVisibleItem);
                    if (null == itemRecod) {
                        itemRecod = new ItemRecod();
                    }
                    return height - itemRecod.top;
                } catch (Exception e) {
                    // 未记录的条目高度，视为已滚过悬浮位置
                }
                // Returning height2 + 10 keeps the result at or above height2, so the floating tab
                // strip is shown.
                return height2 + 10;
            }

            // Both fields default to 0, so an unrecorded current row counts as top 0.
            class ItemRecod {
                int height = 0;
                int top = 0;
            }
        });

        // Paging is allowed until a list request returns a non-success code.
        canload = true;
        footerView = getLayoutInflater().inflate(R.layout.listview_expert_foot, null);
        text_no_comment = (TextView) footerView.findViewById(R.id.text_no_comment);
        progress = footerView.findViewById(R.id.progress);
        tv_load_all = (TextView) footerView.findViewById(R.id.tv_load_all);
        // Header and footer are added before setAdapter, which older Android releases require for
        // ListView header and footer rows.
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);
        // Placeholder adapter so the header and footer can be displayed before the first page
        // arrives; GetCommentTask replaces it.
        adapter = new KnowledgeAdapter(this, list_back, dm.widthPixels);
        listView.setAdapter(adapter);
    }

    /**
     * Requests the next page only when the last response allowed more and no list load is running.
     * getComment starts nothing while offline, so a still-null task undoes the increment: page 2
     * offline goes to 3 and back to 2.
     */
    private void loadMore() {
        if (canload && getCommentTask == null) {
            change = false;
            pageCount++;
            getComment();
            if (getCommentTask == null) {
                pageCount--;
            } else {
                progress.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful release, the shown fengcai count goes up by one, e.g. "4" becomes
        // "5"; getFengcai must hold a decimal integer here.
        if (requestCode == TO_FENG_CAI && resultCode == ReleaseFengCaiActivity.SUCCESS) {
            int c = Integer.parseInt(unit.getFengcai()) + 1;
            unit.setFengcai(c + "");
            text_expert_tab_02.setText(getString(R.string.tv_expert_detail_tab_02) + " " + unit.getFengcai());
            text_expert_tab_next_02.setText(getString(R.string.tv_expert_detail_tab_02) + " " + unit.getFengcai());
            // Only the fengcai tab is reloaded from page 1, because only its rows change.
            if (select_pos == 2) {
                pageCount = 1;
                getComment();
            }
        }
    }

    private ImageView iv_photo;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_photo:
                // Opens the avatar in the image viewer as a one-image list, starting at position
                // 0.
                ArrayList<String> images = new ArrayList<String>();
                images.add(unit.getAvatar());
                bundle = new Bundle();
                bundle.putInt("type", 2);
                bundle.putInt("curPosition", 0);
                bundle.putStringArrayList("image", images);
                new IntentToOther(this, CheckImageActivity.class, bundle);
                break;
            // The company line shares this target; the whole profile object is passed as a
            // serializable extra.
            case R.id.tv_expert_detail:
            case R.id.tv_company:
                bundle = new Bundle();
                bundle.putSerializable("unit", unit);
                new IntentToOther(this, ExpertDetailContentActivity.class, bundle);
                break;

            case R.id.lin_expert_zan:
                // The like and follow actions run only when LoginCheck reports a logged-in user.
                if (LoginCheck.isLogin(this)) {
                    zan();
                }
                break;
            case R.id.lin_expert_focus:
                if (LoginCheck.isLogin(this)) {
                    focus();
                }
                break;
            case R.id.lin_expert_attention:
                bundle = new Bundle();
                bundle.putInt("type", ExperListAttentionActivity.MY_ATTENTION);
                bundle.putString("id", uid);
                new IntentToOther(this, ExperListAttentionActivity.class, bundle);
                break;
            case R.id.lin_expert_fans:
                bundle = new Bundle();
                bundle.putInt("type", ExperListAttentionActivity.ATTENTION_ME);
                bundle.putString("id", uid);
                new IntentToOther(this, ExperListAttentionActivity.class, bundle);
                break;
            case R.id.lin_expert_ask:
                if (LoginCheck.isLogin(this)) {
                    bundle = new Bundle();
                    bundle.putString("id", uid);
                    bundle.putString("name", getName());
                    new IntentToOther(this, AskActivity.class, bundle);
                }
                break;
            case R.id.lin_expert_fengcai:
                // The release screen is started for a result so onActivityResult can update the
                // fengcai count.
                new IntentToOtherForResult(this, ReleaseFengCaiActivity.class, null, TO_FENG_CAI);
                break;
            case R.id.lin_expert_edit:
                new IntentToOther(this, UserInfoActivity.class, null);
                break;
            // Tapping the tab that is already selected does nothing, so it never reloads.
            case R.id.text_expert_tab_01:
            case R.id.text_expert_tab_next_01:
                if (select_pos != 1) {
                    setTab(1);
                }
                break;
            case R.id.text_expert_tab_02:
            case R.id.text_expert_tab_next_02:
                if (select_pos != 2) {
                    setTab(2);
                }
                break;
            case R.id.text_expert_tab_03:
            case R.id.text_expert_tab_next_03:

                if (select_pos != 3) {
                    setTab(3);
                }
                break;
            case R.id.text_expert_tab_04:
            case R.id.text_expert_tab_next_04:
                if (select_pos != 4) {
                    setTab(4);
                }
                break;
        }
    }

    /**
     * Unhighlights the previous tab in both strips, highlights the new one, then restarts paging
     * from page 1. On the first call select_pos is 0, so the first switch matches no case.
     */
    private void setTab(int pos) {
        change = true;
        switch (select_pos) {
            case 1:
                text_expert_tab_01.setTextColor(ColorHelper.getGrayHint(this));
                view_expert_tab_01.setBackgroundColor(getResources().getColor(R.color.no_color));
                text_expert_tab_next_01.setTextColor(ColorHelper.getGrayHint(this));
                view_expert_tab_next_01.setBackgroundColor(getResources().getColor(R.color.no_color));
                break;
            case 2:
                text_expert_tab_02.setTextColor(ColorHelper.getGrayHint(this));
                view_expert_tab_02.setBackgroundColor(getResources().getColor(R.color.no_color));
                text_expert_tab_next_02.setTextColor(ColorHelper.getGrayHint(this));
                view_expert_tab_next_02.setBackgroundColor(getResources().getColor(R.color.no_color));
                break;
            case 3:
                text_expert_tab_03.setTextColor(ColorHelper.getGrayHint(this));
                view_expert_tab_03.setBackgroundColor(getResources().getColor(R.color.no_color));
                text_expert_tab_next_03.setTextColor(ColorHelper.getGrayHint(this));
                view_expert_tab_next_03.setBackgroundColor(getResources().getColor(R.color.no_color));
                break;
            case 4:
                text_expert_tab_04.setTextColor(ColorHelper.getGrayHint(this));
                view_expert_tab_04.setBackgroundColor(getResources().getColor(R.color.no_color));
                text_expert_tab_next_04.setTextColor(ColorHelper.getGrayHint(this));
                view_expert_tab_next_04.setBackgroundColor(getResources().getColor(R.color.no_color));
                break;
        }
        switch (pos) {
            case 1:
                text_expert_tab_01.setTextColor(getResources().getColor(R.color.main_blue));
                view_expert_tab_01.setBackgroundColor(getResources().getColor(R.color.main_blue));
                text_expert_tab_next_01.setTextColor(getResources().getColor(R.color.main_blue));
                view_expert_tab_next_01.setBackgroundColor(getResources().getColor(R.color.main_blue));
                break;
            case 2:
                text_expert_tab_02.setTextColor(getResources().getColor(R.color.main_blue));
                view_expert_tab_02.setBackgroundColor(getResources().getColor(R.color.main_blue));
                text_expert_tab_next_02.setTextColor(getResources().getColor(R.color.main_blue));
                view_expert_tab_next_02.setBackgroundColor(getResources().getColor(R.color.main_blue));
                break;
            case 3:
                text_expert_tab_03.setTextColor(getResources().getColor(R.color.main_blue));
                view_expert_tab_03.setBackgroundColor(getResources().getColor(R.color.main_blue));
                text_expert_tab_next_03.setTextColor(getResources().getColor(R.color.main_blue));
                view_expert_tab_next_03.setBackgroundColor(getResources().getColor(R.color.main_blue));
                break;
            case 4:

                text_expert_tab_04.setTextColor(getResources().getColor(R.color.main_blue));
                view_expert_tab_04.setBackgroundColor(getResources().getColor(R.color.main_blue));
                text_expert_tab_next_04.setTextColor(getResources().getColor(R.color.main_blue));
                view_expert_tab_next_04.setBackgroundColor(getResources().getColor(R.color.main_blue));
                break;
        }
        select_pos = pos;
        pageCount = 1;
        // AsyncTask skips onPostExecute for a cancelled task, so the field is cleared here;
        // otherwise getComment would see a task and start nothing, and the old tab's rows could
        // not arrive.
        if (getCommentTask != null) {
            getCommentTask.cancel(true);
            getCommentTask = null;
        }
        getComment();
    }

    /**
     * The count is shown unless it is empty or "0", in which case the plain like label appears
     * instead; iszan "1" selects the highlighted colour and icon.
     */
    private void setZan() {
        if (Regular.stringIsNotEmpty(unit.getDigzan()) && !"0".equals(unit.getDigzan())) {
            tv_expert_zan.setText(unit.getDigzan());
        } else {
            tv_expert_zan.setText(getString(R.string.zan));
        }
        if ("1".equals(unit.getIszan())) {
            tv_expert_zan.setTextColor(getResources().getColor(R.color.main_blue));
            img_expert_zan.setImageResource(R.mipmap.zan);
        } else {
            tv_expert_zan.setTextColor(ColorHelper.getGrayNormal(this));
            img_expert_zan.setImageResource(R.mipmap.zan_un);
        }
    }

    /**
     * Only status "1" counts as followed; any other value shows the follow label.
     */
    private void setFocus() {
        if ("1".equals(unit.getStatus())) {
            // 已关注
            txt_expert_focus.setText(getString(R.string.focused));
        } else {
            // 没关注
            txt_expert_focus.setText(getString(R.string.focus));
        }
    }

    /**
     * Fills the header from `unit` when the profile is showable, otherwise hides the list and
     * shows the placeholder. Called after the profile loads and from onResume on the viewer's own
     * page.
     */
    private void setData() {
        if (can_show) {
            // Rounding and size options must be set before DisplayImage, which reads them for this
            // load.
            imageLoader.setIS_ROUND(true, 8f, false);
            imageLoader.setIS_BIG(false);
            imageLoader.DisplayImage(unit.getAvatar(), iv_photo, false);
            text_expert_tab_01.setText(getString(R.string.tv_expert_detail_tab_01) + " " + unit.getPosts());
            text_expert_tab_next_01.setText(getString(R.string.tv_expert_detail_tab_01) + " " + unit.getPosts());

            text_expert_tab_02.setText(getString(R.string.tv_expert_detail_tab_02) + " " + unit.getFengcai());
            text_expert_tab_next_02.setText(getString(R.string.tv_expert_detail_tab_02) + " " + unit.getFengcai());

            text_expert_tab_04.setText(getString(R.string.tv_expert_detail_tab_04) + " " + unit.getThreads());
            text_expert_tab_next_04.setText(getString(R.string.tv_expert_detail_tab_04) + " " + unit.getThreads());
            // This default length is replaced in both branches below: 6 for members with identity
            // "1", where tv_type is also shown, and 11 otherwise.
            setNameText(11, getName());

            if ("1".equals(unit.getIdentity())) {
                // 专家

                setNameText(6, getName());
                tv_type.setVisibility(View.VISIBLE);
                tv_type.setText(unit.getGrouptitle());
                text_expert_tab_03.setText(getString(R.string.tv_expert_detail_tab_03) + " " + unit.getTech());
                text_expert_tab_next_03.setText(getString(R.string.tv_expert_detail_tab_03) + " " + unit.getTech());
                if (Regular.stringIsNotEmpty(unit.getPosition())
                        || Regular.stringIsNotEmpty(unit.getCompany())) {
                    tv_company.setVisibility(View.VISIBLE);
                    // Builds "company", two spaces, then position; with only a position, the text
                    // is just the position.
                    StringBuffer sb = new StringBuffer();
                    if (Regular.stringIsNotEmpty(unit.getCompany())) {
                        sb.append(unit.getCompany());
                        sb.append("  ");
                    }
                    sb.append(unit.getPosition());
                    tv_company.setText(sb.toString());
                    tv_company.setOnClickListener(this);
                } else {
                    tv_company.setVisibility(View.GONE);
                }
            } else {
                // For identity other than "1", tab 3 is hidden in both strips and the forum text
                // takes the company line.
                setNameText(11, getName());
                tv_type.setVisibility(View.GONE);
                findViewById(R.id.rela_expert_tab_next_03).setVisibility(View.GONE);
                headerView.findViewById(R.id.rela_expert_tab_03).setVisibility(View.GONE);
                lin_expert_content.setVisibility(View.GONE);
                if (Regular.stringIsNotEmpty(unit.getForum())) {
                    tv_company.setText(unit.getForum());
                    tv_company.setOnClickListener(this);
                } else {
                    tv_company.setVisibility(View.GONE);
                }
            }
            // This runs after the identity branch, so the content block reappears whenever an
            // introduction exists; the skill line is shown only for identity "1".
            if (!Regular.stringIsNotEmpty(unit.getSkill()) && !Regular.stringIsNotEmpty(unit.getIntroduce())) {
                lin_expert_content.setVisibility(View.GONE);

            } else {
                lin_expert_content.setVisibility(View.VISIBLE);
                if (Regular.stringIsNotEmpty(unit.getSkill()) && "1".equals(unit.getIdentity())) {
                    tv_expert_skill.setVisibility(View.VISIBLE);
                    tv_expert_skill.setText("擅长:" + unit.getSkill());
                } else {
                    tv_expert_skill.setVisibility(View.GONE);
                }
                if (Regular.stringIsNotEmpty(unit.getIntroduce())) {
                    tv_expert_content.setVisibility(View.VISIBLE);
                    tv_expert_content.setText(unit.getIntroduce());
                } else {
                    tv_expert_content.setVisibility(View.GONE);
                }
            }

            // The viewer's own page offers edit and release; another member's page offers follow,
            // plus ask when that member has identity "1".
            if (uid.equals(sp.getStringValues("memberId"))) {
                // 自己
                lin_expert_focus.setVisibility(View.GONE);
                lin_expert_ask.setVisibility(View.GONE);
                lin_expert_edit.setVisibility(View.VISIBLE);
                lin_expert_fengcai.setVisibility(View.VISIBLE);
            } else {
                // 别人
                lin_expert_focus.setVisibility(View.VISIBLE);
                lin_expert_edit.setVisibility(View.GONE);
                lin_expert_fengcai.setVisibility(View.GONE);
                setFocus();
                if ("1".equals(unit.getIdentity())) {
                    // 是否是专家
                    lin_expert_ask.setVisibility(View.VISIBLE);
                } else {
                    lin_expert_ask.setVisibility(View.GONE);
                }
            }

            setZan();
            // The follower count goes to the fans field and tofollower to the attention field.
            tv_expert_fans.setText(unit.getFollower());
            tv_expert_attention.setText(unit.getTofollower());
        } else {
            listView.setVisibility(View.GONE);
            findViewById(R.id.lin_ex_da_no).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts a profile load only when a network is available and none is running; offline it shows
     * the retry view instead.
     */
    private void getData() {
        if (comFunction.isWiFi_3G(this)) {
            if (getDataTask == null) {
                getDataTask = new GetDataTask();
                getDataTask.execute();
            }
        } else {
            view_un_connect.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The stored user is cleared before LoginCheck.outLogin takes over.
     */
    private void outLogin() {
        sp.clearUser();
        LoginCheck.outLogin(this);
    }

    /**
     * Loads the profile. onPreExecute hides the list and retry view and builds the request from
     * the profile id and the viewer's memberId and token. doInBackground fills `unit`. A null
     * message signals a network or parse failure to onPostExecute.
     */
    private class GetDataTask extends AsyncTask<Void, Void, Void> {
        private String message = null;
        private List<HttpPostUnit> paramsList;
        private JSONObject jobj, jobj_data;
        private String code;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listView.setVisibility(View.GONE);
            view_un_connect.setVisibility(View.GONE);
            paramsList = new ArrayList<HttpPostUnit>();
            paramsList.add(new HttpPostUnit("Id", uid));
            paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
            paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
            pd.setType(1144);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String str = comFunction.getDataFromServer("Expert/get_person_homepage", paramsList,
                    ExperDetailActivity.this);
            Log.i("message", "==>" + str);
            // A null response leaves message null, which onPostExecute treats as a network
            // failure.
            if (str == null)
                return null;
            try {
                jobj = new JSONObject(str);
                code = jobj.getString("code");
                message = jobj.getString("message");
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    // The "data" value is itself JSON text and is parsed a second time.
                    jobj_data = new JSONObject(jobj.getString("data"));
                    unit = new ExperUnit();
                    // Only cancelstatus "0" makes the profile showable; otherwise `unit` stays an
                    // empty ExperUnit.
                    can_show = "0".equals(jobj_data.getString("cancelstatus"));
                    if (can_show) {
                        unit.setIdentity(jobj_data.getString("identity"));
                        unit.setName(jobj_data.getString("name"));
                        unit.setAvatar(jobj_data.getString("avatar"));
                        unit.setPosition(jobj_data.getString("position"));
                        unit.setGroupname(jobj_data.getString("groupname"));
                        unit.setStatus(jobj_data.getString("status"));
                        unit.setIszan(jobj_data.getString("iszan"));
                        unit.setSkill(jobj_data.getString("skill"));
                        unit.setIntroduce(jobj_data.getString("introduce"));
                        unit.setDigzan(jobj_data.getString("digzan"));
                        unit.setFollower(jobj_data.getString("follower"));
                        unit.setTofollower(jobj_data.getString("tofollower"));
                        unit.setPosts(jobj_data.getString("posts"));
                        unit.setThreads(jobj_data.getString("threads"));
                        unit.setTech(jobj_data.getString("tech"));
                        // The fengcai count is read from the response key "feicai".
                        unit.setFengcai(jobj_data.getString("feicai"));
                        unit.setResidecity(jobj_data.getString("residecity"));
                        unit.setCompany(jobj_data.getString("company"));
                        unit.setLinkurl(jobj_data.getString("linkurl"));
                        unit.setGrouptitle(jobj_data.getString("grouptitle"));
                        unit.setUsername(jobj_data.getString("username"));
                        unit.setForum(jobj_data.getString("forum"));
                    }
                }
            } catch (Exception e) {
                // JSONObject.getString throws on any missing key; resetting message turns even a
                // partly parsed response into a full failure.
                e.printStackTrace();
                message = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Cleared first so the retry button can start a new load whichever branch follows.
            getDataTask = null;
            if (message != null) {
                // The wait dialog is not dismissed on the showable path: setTab's list load shows
                // it again and dismisses it when the first page arrives.
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    setData();
                    if (can_show) {
                        listView.setVisibility(View.VISIBLE);
                        load = true;
                        initShare();
                        pageCount = 1;
                        setTab(1);
                    } else {
                        pd.dismiss();
                    }

                } else if (code.equals(HttpCode.SERVICE_OUT)) {
                    // 重新登录
                    outLogin();
                } else {
                    pd.dismiss();
                    view_un_connect.setVisibility(View.VISIBLE);
                    comFunction.toastMsg(message, ExperDetailActivity.this);
                }
            } else {
                pd.dismiss();
                comFunction.toastMsg(getString(R.string.toast_net_link), ExperDetailActivity.this);
                listView.setVisibility(View.GONE);
                view_un_connect.setVisibility(View.VISIBLE);
            }
            super.onPostExecute(v);
        }
    }

    /**
     * Silently does nothing while offline, which callers detect through getCommentTask staying
     * null.
     */
    private void getComment() {
        if (comFunction.isWiFi_3G(this)) {
            if (getCommentTask == null) {
                getCommentTask = new GetCommentTask();
                getCommentTask.execute();
            }
        }
    }

    /**
     * Loads one page for select_pos. Only the loaded list matching the current tab is filled, and
     * onPostExecute merges it into the shared list for that tab.
     */
    private class GetCommentTask extends AsyncTask<Void, Void, Void> {
        private List<KnowledgeUnit> loaded;
        private List<FengCaiUnit> loaded_02;
        private List<BlogUnit> loaded_03;
        private String message = null;
        private List<HttpPostUnit> paramsList;
        private JSONObject jobj;
        private String code;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            text_no_comment.setVisibility(View.GONE);
            // Page 1 clears the accumulated lists of every tab and empties every existing adapter,
            // so rows from different tabs never mix.
            if (pageCount == 1) {
                list_data.clear();
                list_data_02.clear();
                list_data_03.clear();
                if (adapter != null) {
                    adapter.clearList();
                    adapter.notifyDataSetChanged();
                }

                if (fengCaiAdapter != null) {
                    fengCaiAdapter.clearList();
                    fengCaiAdapter.notifyDataSetChanged();
                }

                if (blogAdapter != null) {
                    blogAdapter.clearList();
                    blogAdapter.notifyDataSetChanged();
                }
            }
            // The blocking dialog appears only for tab switches, not for scroll-triggered pages.
            if (change) {
                pd.setType(3344);
                pd.show();
            }

            paramsList = new ArrayList<HttpPostUnit>();
            // Every tab sends page and Id. Tabs 1 and 4 use the same endpoint and differ only in
            // the action value, "answer" or "ask".
            paramsList.add(new HttpPostUnit("page", pageCount + ""));
            paramsList.add(new HttpPostUnit("Id", uid));
            tv_load_all.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            String str = "";

            switch (select_pos) {
                case 1:
                    paramsList.add(new HttpPostUnit("mpublic", "mpublic"));
                    paramsList.add(new HttpPostUnit("action", "answer"));
                    str = comFunction.getDataFromServer("Show/get_user_wen_list", paramsList, ExperDetailActivity.this);
                    break;
                case 2:
                    str = comFunction.getDataFromServer("Show/get_member_show", paramsList, ExperDetailActivity.this);
                    break;
                case 3:
                    str = comFunction.getDataFromServer("Show/get_home_blog", paramsList, ExperDetailActivity.this);
                    break;
                case 4:
                    paramsList.add(new HttpPostUnit("mpublic", "mpublic"));
                    paramsList.add(new HttpPostUnit("action", "ask"));
                    str = comFunction.getDataFromServer("Show/get_user_wen_list", paramsList, ExperDetailActivity.this);
                    break;
            }
            Log.i("message", "==>" + str);
            if (str == null)
                return null;
            try {
                jobj = new JSONObject(str);
                code = jobj.getString("code");
                message = jobj.getString("message");
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    ToJson toJson = new ToJson();
                    switch (select_pos) {
                        case 1:
                        case 4:
                            List<KnowledgeUnit> list = toJson.toKnowledgeJson(jobj.getString("data"));
                            // A null parse result ends early with code and message already set, so
                            // onPostExecute takes the success path and adds nothing.
                            if (list == null)
                                return null;
                            loaded = list;
                            break;
                        case 2:
                            List<FengCaiUnit> list_fengcai_unit = toJson.toFengCaiListJson(jobj.getString("data"));
                            loaded_02 = list_fengcai_unit;
                            break;
                        case 3:
                            List<BlogUnit> list_b = toJson.toBlogJson(jobj.getString("data"));
                            loaded_03 = list_b;
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Cleared first so the next loadMore or setTab can start a new task.
            getCommentTask = null;
            progress.setVisibility(View.INVISIBLE);
            if (message != null) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    text_no_comment.setVisibility(View.GONE);
                    if (loaded != null) list_data.addAll(loaded);
                    if (loaded_02 != null) list_data_02.addAll(loaded_02);
                    if (loaded_03 != null) list_data_03.addAll(loaded_03);
                    switch (select_pos) {
                        case 1:
                        case 4:
                            // On page 1 a fresh adapter replaces whatever adapter the list had,
                            // since each tab uses different rows. Later pages reuse it and redraw
                            // the whole accumulated list.
                            if (pageCount == 1) {
                                adapter = new KnowledgeAdapter(ExperDetailActivity.this, list_back, dm.widthPixels);
                                listView.setAdapter(adapter);
                            }
                            adapter.clearList();
                            adapter.setList(list_data);
                            adapter.notifyDataSetChanged();
                            break;
                        case 2:
                            if (pageCount == 1) {
                                fengCaiAdapter = new FengCaiAdapter(ExperDetailActivity.this, list_back_02,
                                        dm.widthPixels);
                                listView.setAdapter(fengCaiAdapter);

                            }
                            fengCaiAdapter.clearList();
                            fengCaiAdapter.setList(list_data_02);
                            fengCaiAdapter.notifyDataSetChanged();
                            break;
                        case 3:
                            if (pageCount == 1) {
                                blogAdapter = new BlogAdapter(ExperDetailActivity.this);
                                listView.setAdapter(blogAdapter);
                            }
                            blogAdapter.clearList();
                            blogAdapter.setList(list_data_03);
                            blogAdapter.notifyDataSetChanged();
                            break;
                    }

                    // Allows the next scroll-triggered page.
                    canload = true;
                } else {
                    // canload stays false until a later success, so scrolling requests no more
                    // pages; setTab and the fengcai result still reload because getComment does
                    // not check it.
                    canload = false;
                    if (pageCount == 1) {
                        text_no_comment.setVisibility(View.VISIBLE);
                        if (adapter != null) {
                            adapter.clearList();
                            adapter.notifyDataSetChanged();
                        }
                        if (fengCaiAdapter != null) {
                            fengCaiAdapter.clearList();
                            fengCaiAdapter.notifyDataSetChanged();
                        }
                        if (blogAdapter != null) {
                            blogAdapter.clearList();
                            blogAdapter.notifyDataSetChanged();
                        }
                        switch (select_pos) {
                            case 1:
                                text_no_comment.setText(getString(R.string.tv_expert_detail_null)
                                        + getString(R.string.tv_expert_detail_tab_01));
                                break;
                            case 2:
                                text_no_comment.setText(getString(R.string.tv_expert_detail_null)
                                        + getString(R.string.tv_expert_detail_tab_null_02));
                                break;
                            case 3:
                                text_no_comment.setText(getString(R.string.tv_expert_detail_null)
                                        + getString(R.string.tv_expert_detail_tab_null_03));
                                break;
                            case 4:
                                text_no_comment.setText(getString(R.string.tv_expert_detail_null)
                                        + getString(R.string.tv_expert_detail_tab_04));
                                break;

                        }
                    } else if (code.equals(HttpCode.SERVICE_NULL)) {
                        tv_load_all.setVisibility(View.VISIBLE);

                    } else {
                        pageCount--;
                        comFunction.toastMsg(message, ExperDetailActivity.this);
                    }
                }

            } else {
                // A later page that fails on the network rolls back and toasts. A failed first
                // page hides the list and shows the retry view, whose button reloads the profile
                // as well.
                if (pageCount > 1) {
                    pageCount--;
                    comFunction.toastMsg(getString(R.string.toast_net_link), ExperDetailActivity.this);
                } else {
                    listView.setVisibility(View.GONE);
                    view_un_connect.setVisibility(View.VISIBLE);
                }
            }
            // Covers the dialog shown for a tab switch and the one left open by the initial
            // profile load.
            if (pd.isShowing())
                pd.dismiss();

            super.onPostExecute(v);
        }
    }

    /**
     * Status "0" sends "add"; any other value, including empty, sends "cancel".
     */
    private void focus() {
        if (comFunction.isWiFi_3G(this)) {
            if (focusTask == null) {
                focusTask = new FocusTask();
                if ("0".equals(unit.getStatus())) {
                    focusTask.execute("add");
                } else {
                    focusTask.execute("cancel");
                }
            }
        } else {
            comFunction.toastMsg(getString(R.string.toast_net_link), ExperDetailActivity.this);
        }
    }

    /**
     * Toggles following of this profile and flips unit's status on success; onPostExecute redraws
     * the label.
     */
    private class FocusTask extends AsyncTask<String, Void, Void> {
        private String message = null;
        private List<HttpPostUnit> paramsList;
        private JSONObject jobj;
        private String code;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();
            paramsList = new ArrayList<HttpPostUnit>();
            paramsList.add(new HttpPostUnit("Id", uid));
            paramsList.add(new HttpPostUnit("userId", sp.getSp().getString("memberId", "")));
            paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
            paramsList.add(new HttpPostUnit("module", "expert"));
        }

        @Override
        protected Void doInBackground(String... params) {
            // The action is appended here; the rest of the list was built in onPreExecute, which
            // runs earlier on the main thread.
            paramsList.add(new HttpPostUnit("action", params[0]));
            String str = comFunction.getDataFromServer("Favorite/user_opr_favorite", paramsList, ExperDetailActivity.this);
            System.out.println("==>+requery: " + str);
            if (str == null)
                return null;
            try {
                jobj = new JSONObject(str);
                message = jobj.getString("message");
                code = jobj.getString("code");
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    // The local status is flipped only after the server reports success, so a
                    // failed request leaves the label unchanged.
                    if ("1".equals(unit.getStatus())) {
                        unit.setStatus("0");
                    } else {
                        unit.setStatus("1");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            focusTask = null;
            if (pd.isShowing()) {
                pd.dismiss();
            }
            if (message != null) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    setFocus();
                    comFunction.toastMsg(message, ExperDetailActivity.this);
                } else if (code.equals(HttpCode.SERVICE_OUT)) {
                    outLogin();
                } else {
                    comFunction.toastMsg(message, ExperDetailActivity.this);
                }
            } else {
                comFunction.toastMsg(getString(R.string.toast_net_link), ExperDetailActivity.this);
            }
            super.onPostExecute(v);
        }
    }

    /**
     * Starts a like request only when online and none is running.
     */
    private void zan() {
        if (comFunction.isWiFi_3G(this)) {
            if (zanTask == null) {
                zanTask = new ZanTask();
                zanTask.execute();
            }

        } else {
            comFunction.toastMsg(getString(R.string.toast_net_link), ExperDetailActivity.this);
        }
    }

    /**
     * Sends a like for this profile; the String parameter type is not read. Only a success code
     * changes the local count.
     */
    private class ZanTask extends AsyncTask<String, Void, Void> {
        private String message = null;
        private List<HttpPostUnit> paramsList;
        private JSONObject jobj;
        private String code;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog may already be up from another task, so it is shown only when hidden.
            if (!pd.isShowing())
                pd.show();
            paramsList = new ArrayList<HttpPostUnit>();
            paramsList.add(new HttpPostUnit("Id", uid));
            paramsList.add(new HttpPostUnit("userId", sp.getSp().getString("memberId", "")));
            paramsList.add(new HttpPostUnit("token", sp.getSp().getString("token", "")));

        }

        @Override
        protected Void doInBackground(String... params) {
            String str = comFunction.getDataFromServer("Expert/add_expert_dianzan", paramsList, ExperDetailActivity.this);
            System.out.println("==>+requery: " + str);
            if (str == null)
                return null;
            try {
                jobj = new JSONObject(str);
                message = jobj.getString("message");
                code = jobj.getString("code");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            zanTask = null;
            if (pd.isShowing()) {
                pd.dismiss();
            }
            if (message != null) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    // A success only ever adds one to the count and marks the item as liked.
                    // Nothing in this class sets iszan back to "0".
                    // An empty count, shown by setZan as no likes, counts as 0.
                    int i = (Regular.stringIsNotEmpty(unit.getDigzan()) ? Integer.parseInt(unit.getDigzan()) : 0) + 1;
                    unit.setDigzan(i + "");
                    unit.setIszan("1");
                    setZan();
                    comFunction.toastMsg(message, ExperDetailActivity.this);
                } else if (code.equals(HttpCode.SERVICE_OUT)) {
                    outLogin();
                } else {
                    comFunction.toastMsg(message, ExperDetailActivity.this);
                }
            } else {
                comFunction.toastMsg(getString(R.string.toast_net_link), ExperDetailActivity.this);
            }
            super.onPostExecute(v);

        }
    }

    /**
     * Paired with the analytics onResume call in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
