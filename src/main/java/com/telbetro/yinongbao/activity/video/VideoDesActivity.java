/*
 * Shows one video's detail page: it plays the video, shows its title, text, related videos and a
 * paged comment list, and lets the user favorite, share, download and comment. Loading runs as a
 * chain: searchDB looks in the local "video" table for a downloaded copy and sets path and flag,
 * getData then fetches the detail JSON into unit, and initVideo starts playback, putting a local
 * path ahead of the remote url when one exists. The field id selects the video; picking a related
 * item, or the end of playback, can change id and restart the chain from searchDB. The search,
 * detail, favorite and comment-page tasks are each held in a field that is non-null while they
 * run, and no second one of a kind starts while it is set. Rotation switches between a full-screen
 * player and the portrait layout, and the play position is kept in shared preferences across pause
 * and resume.
 */
package com.telbetro.yinongbao.activity.video;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.adapter.message.MesAnserAdapter;
import com.telbetro.yinongbao.adapter.video.VideoHeaderAdapter;
import com.telbetro.yinongbao.dialog.DialogChooseTitle;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.download.db.ThreadDAO;
import com.telbetro.yinongbao.download.db.ThreadDAOImple;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.helper.Regular;
import com.telbetro.yinongbao.helper.SPreferences;
import com.telbetro.yinongbao.helper.SoftKeyBoardListener;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.popup.PopShare;
import com.telbetro.yinongbao.service.DownloadService;
import com.telbetro.yinongbao.service.NetWorkStateReceiver;
import com.telbetro.yinongbao.unit.HttpCode;
import com.telbetro.yinongbao.unit.HttpPostUnit;
import com.telbetro.yinongbao.unit.VideoDownUnit;
import com.telbetro.yinongbao.unit.message.MesComments;
import com.telbetro.yinongbao.unit.video.VideoRelation;
import com.telbetro.yinongbao.unit.video.VideoUnit;
import com.telbetro.yinongbao.view.ContainsEmojiEditText;
import com.telbetro.yinongbao.view.HorizontalListView;
import com.telbetro.yinongbao.view.MyListView;
import com.telbetro.yinongbao.view.video.view.MediaController;
import com.telbetro.yinongbao.view.video.view.SuperVideoPlayer;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so one onClick serves the back image, scroll-to-top, panel
 * toggle, share, favorite and download views wired in initBorder and initBottom.
 */
public class VideoDesActivity extends Activity implements View.OnClickListener{

    //收藏
    private boolean IS_COLLECT = false;

    /**
     * Read from the "from" intent extra, default 0. onPlayFinish uses it: 0 always advances to the
     * next video, while any other value advances only with a connection and otherwise closes the
     * page.
     */
    private int from;

    /**
     * Comment section container; GetFootDataTask shows it only when the latest parsed comment page
     * holds entries.
     */
    private LinearLayout lin_video_play_ass;

    /**
     * Non-null only while a detail request runs; getData starts no other one meanwhile, and
     * GetDataTask.onPostExecute clears it.
     */
    private GetDataTask getDataTask;
    private PopShare popShare;
    /**
     * Non-null while a favorite request runs; focus then undoes the IS_COLLECT flip instead of
     * starting a second request.
     */
    private FocusTask focusTask;
    private RelativeLayout rela_video;
    private DialogWait pd;
    private SPreferences sp;
    /**
     * Id of the video shown. It is sent with every request and keys the local "video" table;
     * related-item clicks and onPlayFinish replace it.
     */
    private String id = "";
    /**
     * Detail of the current video, replaced by GetDataTask on success and set to null on a parse
     * error; initVideo creates an empty one when it is null. Its first url is the one played,
     * downloaded and matched against download broadcasts.
     */
    private VideoUnit unit = null;
    private GetFootDataTask getFootDataTask;
    /**
     * 1-based comment page number. loadMore raises it before a request and the failure paths lower
     * it again, never below 1, so a failed page is asked for again on the next scroll.
     */
    private int pageCount = 1;

    private MyListView listView;
    private DisplayMetrics dm;
    /**
     * Comment count shown in the two comment labels; setComment stores it and PostTask adds one
     * after a successful post.
     */
    private int comments;
    /**
     * Entries parsed from the most recent successful comment page only, not the whole list; null
     * until a page has been parsed.
     */
    private List<MesComments> list_data;
    private View footView;
    private TextView tv_load_all;
    private View progress;
    /**
     * Whether reaching the end of the list may request another page; false once a page comes back
     * empty or the server reports no data.
     */
    private boolean canload;
    /**
     * Filled by onScroll: the index just past the last visible row and the total row count, footer
     * included. The two are equal when the list is scrolled to its end.
     */
    private int lastVisibility,itemCount;
    private MesAnserAdapter adapter;

    private RelativeLayout rl_download,rl_share,rl_collect;
    private ImageView iv_collect;

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int MY_PERMISSION_REQUEST_CODE = 10000;

    //视频控件
    private SuperVideoPlayer mSuperVideoPlayer;
    /**
     * Position stored under the "mPosition" preference in onPause and read back in onResume; the
     * same key serves every video, and onDestroy resets it to 0.
     */
    private long mPosition;
    private TextView text_video_count;
    /**
     * 回调接口用户处理各种交互操作
     */
    private SuperVideoPlayer.VideoPlayCallbackImpl mVideoPlayCallback = new SuperVideoPlayer.VideoPlayCallbackImpl() {
        // lin_content is hidden only in full screen (hideViews), so its visibility tells the
        // current mode: hidden asks for portrait, visible asks for landscape. An orientation
        // already requested is not requested again.
        @Override
        public void onSwitchPageType() {
            if(lin_content.getVisibility() != View.VISIBLE){
                if(getRequestedOrientation()!= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
                    //设置为竖屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }else{
                if(getRequestedOrientation()!= ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                    //设置为横屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }

        }

        // Moves nextid into id and restarts the load chain from searchDB; nextid is cleared here
        // and set again by the next successful detail request.
        @Override
        public void onPlayFinish() {
            if(from == 0){
                id = nextid;
                nextid = null;
                searchDB();
            }else{
                // isWiFi_3G serves throughout as the any-connection test, and isWiFi as the
                // WiFi-only test.
                if(comFunction.isWiFi_3G(VideoDesActivity.this)){
                    id = nextid;
                    nextid = null;
                    searchDB();
                }else{
                    // With no connection, a page opened with a non-zero from closes when playback
                    // ends instead of loading the next video.
                    finish();
                }
            }
        }
    };
    /**
     * True while the right-hand content panel is shown in place of the title panel; toggled by
     * img_video_left_go and reset to false after each detail load.
     */
    private boolean show_down = false;

    private ImageView img_size;
    private ScrollView scrollview;
    private ImageView img_video_left_go;

    /**
     * Created lazily and registered only for streamed playback (flag false), in initVideo and
     * onResume; onPause unregisters it and swallows the IllegalArgumentException thrown when it is
     * not registered.
     */
    NetWorkStateReceiver netWorkStateReceiver;

    private LinearLayout lin_video_detail;

    /**
     * Confirmation shown before downloading over a connection that is not WiFi; its submit button
     * continues with the same permission-then-download path as the WiFi case.
     */
    private DialogChooseTitle dialog;

    private ContainsEmojiEditText edit_input_01;
    private TextView text_edit_cancle;
    private LinearLayout lin_edit_01;
    private LinearLayout lin_edit_02;
    private ContainsEmojiEditText edit_input_02;
    private TextView text_edit_send;

    private TextView tv_video_add_time;
    private View lin_content;
    private TextView text_video_right_content;
    private TextView text_video_left_title;
    private LinearLayout lin_video_left;
    private LinearLayout lin_video_right;

    private ThreadDAO mDao;
    private UIRecive mRecive;
    /**
     * True when a downloaded local copy of the current video exists. SearchDBTask sets it from the
     * "video" table and UIRecive sets it on a finished download; it picks the download icon, makes
     * the download button refuse, and decides whether the network receiver is registered.
     */
    private boolean flag;
    private HorizontalListView list_video_header;
    private VideoHeaderAdapter videoHeaderAdapter;
    /**
     * Category id from the detail response; joined with id for the comment adapter and sent with
     * the comment list and post requests.
     */
    private String catid;
    private ImageView img_video_down;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DarkHelper.setDark(this);
        setContentView(R.layout.activity_video_play);
        sp = new SPreferences(this);
        pd=new DialogWait(this);
        dm = new DisplayMetrics();
        // dm holds the screen size used for the 16:9 player height, the share popup and the
        // comment adapter.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        id = getIntent().getStringExtra("id");
        from  = getIntent().getIntExtra("from",0);
        mDao = new ThreadDAOImple(this);
        // flag starts true, so an onResume that runs before SearchDBTask finishes does not
        // register the network receiver; SearchDBTask then sets the real value.
        flag = true;

        dialog = new DialogChooseTitle(this,getString(R.string.tv_down_video_hint_title),getString(R.string.tv_down_video_hint));
        dialog.setBtn_submitText(getString(R.string.tv_down_video_goon));
        // 设置点击确定按钮所触发的事件
        dialog.setSumbitClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // From API 23 storage permissions are granted at run time, so the download goes
                // through the permission check there; below that it starts directly.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    showDialogTipUserRequestPermission();
                }else{
                    downloadVideo();
                }

            }
        });

        initBorder();
        initList();
        initBottom();
        initSend();
        // Starts the load chain: SearchDBTask, then the detail request or offline playback, then
        // the first comment page.
        searchDB();
        // Receives the four download broadcast actions; only ACTION_FINISHED changes anything, in
        // UIRecive. Unregistered in onDestroy.
        mRecive = new UIRecive();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_UPDATE");
        intentFilter.addAction("ACTION_FINISHED");
        intentFilter.addAction("ACTION_STOP");
        intentFilter.addAction("ACTION_DELETE");
        registerReceiver(mRecive, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // The connectivity receiver is registered only when no local copy exists (flag false);
        // setView hands it this activity and the player.
        if(!flag){
            if(netWorkStateReceiver == null){
                netWorkStateReceiver = new NetWorkStateReceiver();
                netWorkStateReceiver.setView(this, mSuperVideoPlayer);
            }
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(netWorkStateReceiver, intentFilter);
        }
        // Resumes from the position saved by onPause; a stored 0, the default or the reset from
        // onDestroy, skips the seek.
        if (mSuperVideoPlayer != null){
            if(unit != null && unit.getUrloptions() != null && unit.getUrloptions().size() > 0){
                mPosition = sp.getSp().getLong("mPosition",0L);
                if(mPosition > 0){
                    mSuperVideoPlayer.seekTo((int) mPosition);
                }
                mSuperVideoPlayer.goOnPlay();
            }

        }

    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        if (mSuperVideoPlayer != null){
            if(unit != null && unit.getUrloptions() != null && unit.getUrloptions().size() > 0){
                //记录退出时候的播放位置
                mPosition = mSuperVideoPlayer.getCurrentPosition();
                sp.updateSp("mPosition",mPosition);
                //暂停播放
                mSuperVideoPlayer.pausePlay(true);
            }
        }
        // Unregistering throws IllegalArgumentException when the receiver was not registered in
        // this visible period, for example while flag is true; that exception is swallowed.
        if(netWorkStateReceiver != null){
            try {
                this.unregisterReceiver(netWorkStateReceiver);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Any failure here is ignored so the rest of the teardown still runs.
        try {
            unregisterReceiver(mRecive);
        } catch (Exception e) {
        }
        super.onDestroy();
        if (mSuperVideoPlayer != null){
            if(unit != null && unit.getUrloptions() != null && unit.getUrloptions().size() > 0){
                // Resets the shared saved position so the next page opened does not seek to this
                // video's position.
                sp.updateSp("mPosition",0L);
            }
        }
        mSuperVideoPlayer.close();
    }

    /**
     * Looks up the player area and header views, sizes the player box to the screen width at 16:9,
     * and connects the player's callback and back image to this activity.
     */
    private void initBorder(){
        img_video_down = (ImageView) findViewById(R.id.img_video_down);
        lin_content = findViewById(R.id.lin_content);
        text_video_right_content = (TextView) findViewById(R.id.text_video_right_content);
        text_video_left_title = (TextView) findViewById(R.id.text_video_left_title);
        lin_video_left = (LinearLayout) findViewById(R.id.lin_video_left);
        lin_video_right = (LinearLayout) findViewById(R.id.lin_video_right);
        lin_video_play_ass = (LinearLayout) findViewById(R.id.lin_video_play_ass);
        rela_video = (RelativeLayout) findViewById(R.id.rela_video);
        // The height is width/16*9 in integer arithmetic, so the division truncates first: a
        // 1080-pixel width gives 1080/16 = 67, times 9 = 603 rather than 607.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dm.widthPixels,dm.widthPixels/16*9);
        rela_video.setLayoutParams(layoutParams);
        img_size = (ImageView) findViewById(R.id.img_size);
        img_size.setImageResource(R.mipmap.video_up);
        scrollview = (ScrollView) findViewById(R.id.scrollview);
        img_size.setOnClickListener(this);
        img_video_left_go = (ImageView) findViewById(R.id.img_video_left_go);
        img_video_left_go.setOnClickListener(this);

        mSuperVideoPlayer = (SuperVideoPlayer) findViewById(R.id.video_player_item_1);
        //实例化控制器
        mSuperVideoPlayer.setActivity(this);
        //注册回调接口
        mSuperVideoPlayer.setVideoPlayCallback(mVideoPlayCallback);
        // The player's own back image shares this activity's click handler.
        mSuperVideoPlayer.getImg_back().setOnClickListener(this);
        tv_video_add_time = (TextView) findViewById(R.id.tv_video_add_time);

        text_video_count = (TextView) findViewById(R.id.text_video_count);

        tv_comment_1  = (TextView) findViewById(R.id.tv_comment_1);
        tv_comment_2 = (TextView) findViewById(R.id.tv_comment_2);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape gets the full-screen layout; every other orientation gets the portrait layout.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            full();
        } else {
            cancle_full();
        }
    }
    /**
     * Expands the player to fill the window: the controller switches to its expanded type, the
     * status bar is hidden, and lin_content is hidden, which onSwitchPageType and thisFinish later
     * read as full-screen mode.
     */
    private void full(){
        mSuperVideoPlayer.setPageType(MediaController.PageType.EXPAND);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        hideViews(true);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        rela_video.setLayoutParams(linearParams);
    }
    /**
     * Reverses full: swaps the window flags back, shows lin_content and restores the width/16*9
     * player height from initBorder.
     */
    private void cancle_full(){
        mSuperVideoPlayer.setPageType(MediaController.PageType.SHRINK);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideViews(false);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dm.widthPixels/16*9);
        rela_video.setLayoutParams(linearParams);
    }
    /**
     * 设置全屏时视频的布局
     *
     */
    public void hideViews(boolean b) {
        //设置全屏
        if (b) {
            // peekDecorView gives null before the window has a decor view; the keyboard is hidden
            // only when one exists.
            View view = getWindow().peekDecorView();
            if (view != null) {
                InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            lin_content.setVisibility(View.GONE);
        } else {
            lin_content.setVisibility(View.VISIBLE);
        }

    }
    private void initBottom(){
        rl_download = (RelativeLayout) findViewById(R.id.rl_video_down);
        rl_share = (RelativeLayout) findViewById(R.id.rl_video_share);
        rl_collect = (RelativeLayout) findViewById(R.id.rl_video_collect);
        iv_collect = (ImageView) findViewById(R.id.iv_video_collect);

        rl_download.setOnClickListener(this);
        rl_share.setOnClickListener(this);
        rl_collect.setOnClickListener(this);
    }
    /**
     * Starts playback of unit's first url. A non-empty path, the downloaded file found by
     * SearchDBTask, becomes or replaces that first url, so the local file wins over the streamed
     * one. It runs after every detail request, successful or not.
     */
    private void initVideo(){
        setDownImg();
        // Reached with unit null after a parse error or when offline before any detail loaded; the
        // empty unit still lets a local path be played.
        if(unit == null){
            unit = new VideoUnit();
            List<String> list = new ArrayList<>();
            unit.setUrloptions(list);
        }
        if(Regular.stringIsNotEmpty(path))
        {
            if(unit.getUrloptions().size() == 0){
                unit.getUrloptions().add(path);
            }else{
                unit.getUrloptions().set(0,path);
            }
        }
        // startPlay gets 1 when no local copy exists and 2 when one does; only the first case
        // registers the connectivity receiver.
        if (unit.getUrloptions().size() > 0) {
            mSuperVideoPlayer.setAutoHideController(true);
            mSuperVideoPlayer.setAgain(false);
            if(!flag){
                mSuperVideoPlayer.startPlay(unit.getUrloptions(), 1);
                if(netWorkStateReceiver == null){
                    netWorkStateReceiver = new NetWorkStateReceiver();
                    netWorkStateReceiver.setView(this, mSuperVideoPlayer);
                }
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(netWorkStateReceiver, intentFilter);
            }else{
                mSuperVideoPlayer.startPlay(unit.getUrloptions(), 2);
            }
            Log.i("SS","==>"+unit.getUrloptions().get(0));
        }else{
            // Neither a url nor a local file: nothing is played and a toast is shown.
            comFunction.toastMsg(getString(R.string.toast_video_null),this);
        }
    }

    /**
     * Chooses the download icon: _02 when a local copy exists or when mDao returns any thread rows
     * for the first url, otherwise _01.
     */
    private void setDownImg() {
        if(flag){
            img_video_down.setImageResource(R.mipmap.video_new_down_02);
        }else{
            if(unit != null && unit.getUrloptions().size() > 0 && mDao.queryThreads(unit.getUrloptions().get(0)).size() > 0 ){
                img_video_down.setImageResource(R.mipmap.video_new_down_02);
            }else{
                img_video_down.setImageResource(R.mipmap.video_new_down_01);
            }
        }
    }

    /**
     * Needs a loaded unit, so it runs only after a successful detail request; until then popShare
     * is null and the share button returns at once.
     */
    private void initShare(){
        popShare = new PopShare(this,rl_share,dm.widthPixels,dm.heightPixels,unit.getTitle(),unit.getDescription(),unit.getLinkurl(),unit.getThumb());

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                thisFinish();
                break;
            case R.id.img_size:
                // Scrolls the page back to its top.
                scrollview.fullScroll(ScrollView.FOCUS_UP);
                break;
            case R.id.img_video_left_go:
                // Flips between the title panel and the content panel.
                show_down = !show_down;
                showButtom(show_down);
                break;
            //分享
            case R.id.rl_video_share:
                if(popShare == null){
                    return;
                }
                popShare.showPopupWindow();
                break;
            case R.id.rl_video_collect:
                if(!LoginCheck.isLogin(this)){
                    return;
                }
                // IS_COLLECT is flipped before the request so focus knows whether to send "add" or
                // "cancel". It is flipped back when no request is sent, no valid answer arrives,
                // or the server does not answer data "1".
                IS_COLLECT = !IS_COLLECT;
                focus();
                break;
            case R.id.rl_video_down:
                // Checks run in order: a url to fetch, not already downloading in DownloadService,
                // no local copy yet, the static DownloadService.down flag, a connection; then WiFi
                // downloads at once while other connections ask for confirmation first.
                if(unit == null || unit.getUrloptions().size() == 0){
                    return;
                }
                if(DownloadService.isIsDowning(unit.getUrloptions().get(0))){
                    comFunction.toastMsg(getString(R.string.toast_video_downing),this);
                    return;
                }
                if(flag){
                    comFunction.toastMsg(getString(R.string.toast_video_hasdown),this);
                    return;
                }
                // downloadVideo clears this static flag when it starts a download; while it is
                // false the button shows only the network toast.
                if(DownloadService.down){
                    if(comFunction.isWiFi_3G(this)){
                        if(comFunction.isWiFi(this)){
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                showDialogTipUserRequestPermission();
                            }else{
                                downloadVideo();
                            }
                        }else{
                            dialog.show();
                        }
                    }else{
                        comFunction.toastMsg(getString(R.string.toast_net_link),this);
                    }
                }else{
                    comFunction.toastMsg(getString(R.string.toast_net_link),this);
                }
                break;
        }
    }
    /**
     * Back handling: nothing happens while the player is locked. In full screen (lin_content
     * hidden) it asks for portrait if that is not already requested, and only from the portrait
     * layout does it close the activity.
     */
    private void thisFinish(){
        if(mSuperVideoPlayer.isUnLock()){
            if(lin_content.getVisibility() != View.VISIBLE){
                if(getRequestedOrientation()!= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
                    //设置为竖屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }else {
                finish();
            }
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through thisFinish; every key, back included, returns false here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            thisFinish();
        }
        return false;
    }

    /**
     * true shows the right-hand content panel and the up arrow; false shows the title panel and
     * the down arrow.
     */
    private void showButtom(boolean b){
        lin_video_left.setVisibility(b?View.GONE:View.VISIBLE);
        lin_video_right.setVisibility(b?View.VISIBLE:View.GONE);
        img_video_left_go.setImageResource(b?R.mipmap.video_new_up:R.mipmap.video_new_down);
    }
    /**
     * 开始下载
     */
    private void downloadVideo() {
        // Checked again because this is also reached from the confirm dialog and the permission
        // result, after the onClick checks; clearing the flag before starting the service makes a
        // second call do nothing.
        if(DownloadService.down){
            DownloadService.down = false;
            comFunction.toastMsg(getString(R.string.toast_video_download_start)+unit.getTitle(),this);
            Intent intent = new Intent(this, DownloadService.class);
            Bundle bundle = new Bundle();
            // The service receives id, thumbnail, title and first url in a serializable
            // VideoDownUnit under the "video" key.
            VideoDownUnit video = new VideoDownUnit();
            video.setId(id);
            video.setImageUrl(unit.getThumb());
            video.setTitle(unit.getTitle());
            video.setUrl(unit.getUrloptions().get(0));
            bundle.putSerializable("video", video);
            intent.putExtras(bundle);
            // On API 26 and above startForegroundService is used, which requires the service to
            // call startForeground soon after it starts.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                startForegroundService(intent);
            }else{
                startService(intent);
            }
            // The icon takes the downloaded look as soon as the service starts, before the
            // download finishes.
            img_video_down.setImageResource(R.mipmap.video_new_down_02);
        }
    }

    /**
     * 收藏或取消收藏
     */
    private void focus() {
        // Sends "add" when the already-flipped IS_COLLECT is true and "cancel" when false. Without
        // a connection, or while a request is still running, the flip is undone so IS_COLLECT
        // keeps matching the icon.
        if(comFunction.isWiFi_3G(this)){
            if(focusTask == null){
                focusTask = new FocusTask();
                if(IS_COLLECT){
                    focusTask.execute("add");
                }else{
                    focusTask.execute("cancel");
                }
            }else{
                IS_COLLECT = !IS_COLLECT;
            }
        }else{
            IS_COLLECT = !IS_COLLECT;
            comFunction.toastMsg(getString(R.string.toast_net_link), this);
        }
    }
    /**
     * 查询
     */
    private void getData() {
        // Offline the detail cannot be fetched, so initVideo runs at once and plays a local copy
        // if SearchDBTask found one.
        if(comFunction.isWiFi_3G(this)){
            if(getDataTask == null){
                getDataTask = new GetDataTask();
                getDataTask.execute();
            }
        }else{
            comFunction.toastMsg(getString(R.string.toast_net_link), this);
            initVideo();
        }
    }
    private SearchDBTask searchDBTask;
    private String path = "";
    /**
     * Entry point of the load chain; while a lookup runs, further calls start nothing.
     * SearchDBTask reads id when its background work starts.
     */
    private  void searchDB(){
        if(searchDBTask == null){
            searchDBTask = new SearchDBTask();
            searchDBTask.execute();
        }
    }

    /**
     * With 3 comments, tv_comment_1 shows " 3" and tv_comment_2 shows the comment label, two
     * spaces and 3; zero or less blanks tv_comment_1 and leaves the bare label.
     */
    private void setComment(int comments){
        this.comments  = comments;
        if(this.comments  > 0){
            tv_comment_1.setText(" "+this.comments);
            tv_comment_2.setText(getString(R.string.comment)+"  "+this.comments);
        }else{
            tv_comment_1.setText("");
            tv_comment_2.setText(getString(R.string.comment));
        }
    }

    private TextView tv_comment_1;
    private TextView tv_comment_2;

    /**
     * Looks up the downloaded file for id in the local "video" table on a background thread, sets
     * path and flag, then hands over to getData.
     */
    private class SearchDBTask extends AsyncTask<Void, Void, Void> {

        private int size;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... params) {
            Cursor c = null;
            SQLiteDatabase db = comFunction.dbOpen(VideoDesActivity.this);
            try {
                // path is cleared first so a path from the previous video is not played for this
                // one.
                path = "";
                // Every row for id is visited and each overwrites path and flag, so the last row
                // decides the result; a row whose file is gone is deleted and clears path.
                c = db.query("video", new String[]{"url"},
                        "id=?", new String[]{id}, null, null, null);
                size = c.getCount();
                if(size > 0){
                    if (c.moveToFirst()) {
                        do {
                            path = c.getString(0);
                            if(fileIsExists(path)){
                                flag = true;
                            }else{
                                db.delete("video", "id=?", new String[]{id});
                                path = "";
                                flag = false;
                            }
                        } while (c.moveToNext());
                    }
                }else{
                    path = "";
                    flag = false;
                }
            } catch (Exception e) {
            } finally {
                if (c != null) {
                    c.close();
                }
                // The database is closed whatever happened; an exception leaves path and flag as
                // they were when it was thrown.
                db.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            searchDBTask = null;
            // An empty path means no local copy, whatever the loop set.
            if(!Regular.stringIsNotEmpty(path)){
                flag = false;
            }
            // getData runs even when the lookup failed, so the detail still loads.
            getData();
            if(flag){
                setDownImg();
            }
        }
    }
    /**
     * True only when a file exists at the path. A null path makes the File constructor throw
     * NullPointerException, which is caught and gives false.
     */
    private boolean fileIsExists(String strFile)
    {
        try
        {
            File f=new File(strFile);
            if(f.exists())
            {
                return true;
            }

        }
        catch (Exception e)
        {
            return false;
        }

        return false;
    }

    /**
     * Id of the following video from the detail response; onPlayFinish moves it into id and clears
     * it.
     */
    private String nextid;

    /**
     * 收藏任务
     */
    private class FocusTask extends AsyncTask<String, Void, Void> {
        private JSONObject jobj;
        private String code;
        private List<HttpPostUnit> paramsList;
        private String message = null;

        /**
         * Builds the request from id, the stored memberId and token, and module "video"; the
         * action is added in doInBackground from the execute argument.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();
            paramsList = new ArrayList<>();
            paramsList.add(new HttpPostUnit("Id", id));
            paramsList.add(new HttpPostUnit("userId", sp.getSp().getString("memberId", "")));
            paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
            paramsList.add(new HttpPostUnit("module", "video"));
        }

        @Override
        protected Void doInBackground(String... params) {
            // IS_COLLECT is written on this background thread; onPostExecute reads it to pick the
            // icon.
            paramsList.add(new HttpPostUnit("action", params[0]));
            String requery = comFunction.getDataFromServer("Favorite/user_opr_favorite", paramsList, VideoDesActivity.this);
            System.out.println("requery: " + requery);
            // No response: the earlier flip is undone, and message stays null so onPostExecute
            // shows the network toast.
            if (requery == null) {
                IS_COLLECT = !IS_COLLECT;
                return null;
            }
            try {
                jobj = new JSONObject(requery);
                code = jobj.getString("code");
                message = jobj.getString("message");
                String data = jobj.getString("data");
                // Only data "1" confirms the change; any other value undoes the flip while the
                // server's message is still shown. A missing field throws and also undoes it.
                if(!data.equals("1")){
                    IS_COLLECT = !IS_COLLECT;
                }
            } catch (Exception e) {
                IS_COLLECT = !IS_COLLECT;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Clearing focusTask lets the next favorite tap send a request.
            focusTask = null;
            if (pd.isShowing()) {
                pd.dismiss();
            }
            if (message != null) {
                // SERVICE_OUT logs the user out through outLogin and leaves the icon as it was.
                if (code.equals(HttpCode.SERVICE_OUT)) {
                    outLogin();
                } else {
                    if(IS_COLLECT){
                        iv_collect.setImageResource(R.mipmap.video_new_coll);
                    }else{
                        iv_collect.setImageResource(R.mipmap.video_new_coll_un);
                    }
                    comFunction.toastMsg(message, VideoDesActivity.this);
                }
            } else {
                comFunction.toastMsg(getString(R.string.toast_net_link),VideoDesActivity.this);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * 获取Json的任务
     */
    private class GetDataTask extends AsyncTask<Void, Void, Void> {
        private String code;
        private JSONObject jobj;
        private JSONObject jobj_data;
        private List<HttpPostUnit> paramsList;
        private String state;
        private String message = null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            lin_edit_01.setVisibility(View.GONE);
            if(!pd.isShowing()){
                pd.show();
            }
            paramsList = new ArrayList<>();
            paramsList.add(new HttpPostUnit("Id", id));
            paramsList.add(new HttpPostUnit("userId", sp.getStringValues("memberId")));
            paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));
        }

        @Override
        protected Void doInBackground(Void... params) {
            String requery = comFunction.getDataFromServer("Video/get_video_detail", paramsList, VideoDesActivity.this);
            System.out.println("==>+video+requery: " + requery);
            // A null response leaves message null and unit unchanged, so onPostExecute only calls
            // initVideo.
            if (requery == null) {
                return null;
            }
            try {
                jobj = new JSONObject(requery);
                code = jobj.getString("code");
                message = jobj.getString("message");
                // For other codes message is kept but nothing is parsed, so unit keeps its
                // previous value.
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    // message is set before the data is parsed. A parse error partway through
                    // clears message and unit, so onPostExecute skips the success path.
                    jobj_data = new JSONObject(jobj.getString("data"));
                    state = jobj_data.getString("status");
                    System.out.println("state:"+state);
                    unit = new VideoUnit();
                    unit.setTitle(jobj_data.getString("title"));
                    unit.setThumb(jobj_data.getString("thumb"));
                    unit.setDescription(jobj_data.getString("description"));
                    unit.setCatname(jobj_data.getString("catname"));
                    unit.setViews(jobj_data.getString("views"));
                    unit.setAddtime(jobj_data.getString("addtime"));
                    unit.setUsername(jobj_data.getString("username"));
                    unit.setComments(jobj_data.getInt("comments"));
                    unit.setFavtimes(jobj_data.getInt("favtimes"));
                    unit.setContent(jobj_data.getString("content"));
                    unit.setLinkurl(jobj_data.getString("linkurl"));
                    //视频时长
                    unit.setDuration(jobj_data.getString("duration"));
                    // nextid and catid are activity fields, so they are set before the parse
                    // finishes; a later parse error leaves these new values in place.
                    nextid = jobj_data.getString("nextid");
                    catid = jobj_data.getString("catid");
                    List<VideoRelation> listRelation = new ArrayList<VideoRelation>();
                    JSONArray jArray1 = jobj_data.getJSONArray("relation");
                    JSONObject jobj1;
                    for(int i = 0; i<jArray1.length(); i++){
                        jobj1 = jArray1.getJSONObject(i);
                        VideoRelation relation = new VideoRelation();
                        relation.setId(jobj1.getString("id"));
                        relation.setThumb(jobj1.getString("thumb"));
                        relation.setTitle(jobj1.getString("title"));
                        listRelation.add(relation);
                    }
                    unit.setListRelation(listRelation);
                    List<String> urlList = new ArrayList<String>();
                    // Only the "url" of each urloptions entry is kept, in server order; index 0 is
                    // the one played and downloaded.
                    JSONArray jArray = jobj_data.getJSONArray("urloptions");
                    for(int i = 0; i<jArray.length(); i++){
                        jobj1 = jArray.getJSONObject(i);
                        urlList.add(jobj1.getString("url"));
                    }
                    unit.setUrloptions(urlList);
                }
            } catch (Exception e) {
                message = null;
                unit = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Cleared first so a later getData can start a new request.
            getDataTask = null;
            if (message != null) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    lin_edit_01.setVisibility(View.VISIBLE);
                    // The comment adapter is keyed by catid and id joined with an underscore, for
                    // example "5_120" for catid 5 and id 120.
                    adapter.setID(catid+"_"+id);
                    // status "1" marks the video as favorited; any other value shows it as not
                    // favorited.
                    if (state.equals("1")) {
                        IS_COLLECT = true;
                    } else {
                        IS_COLLECT = false;
                    }
                    if(IS_COLLECT){
                        iv_collect.setImageResource(R.mipmap.video_new_coll);
                    }else{
                        iv_collect.setImageResource(R.mipmap.video_new_coll_un);
                    }

                    // An empty views count is shown as 0; the count replaces "{1}" in the
                    // play-count string.
                    if(!Regular.stringIsNotEmpty(unit.getViews())){
                        unit.setViews("0");
                    }
                    tv_video_add_time.setText(unit.getAddtime());
                    text_video_count.setText(getString(R.string.txt_video_playtime).replace("{1}",unit.getViews()));

                    text_video_left_title.setText(unit.getTitle().trim());

                    text_video_right_content.setText(unit.getContent());
                    videoHeaderAdapter.setList(unit.getListRelation());
                    setComment(unit.getComments());

                    // The panels go back to the title view for each newly loaded video.
                    show_down = false;
                    showButtom(show_down);
                    initShare();
                    // The comment request needs catid, so it is sent only after a successful
                    // detail load.
                    getFootData();

                } else if (code.equals(HttpCode.SERVICE_OUT)) {
                    // SERVICE_OUT logs the user out; playback is still attempted below.
                    outLogin();
                }
            }
            // initVideo runs on every outcome, including failures, so a downloaded copy still
            // plays.
            initVideo();
            if (pd.isShowing()) {
                pd.dismiss();
            }
        }

    }

    /**
     * Sets up the comment list with its loading footer and end-of-list paging, the horizontal
     * related-video strip, and the comment adapter.
     */
    private void initList() {
        listView  = (MyListView) findViewById(R.id.list_video_play);
        list_video_header = (HorizontalListView) findViewById(R.id.list_video_header);
        footView = this.getLayoutInflater().inflate(R.layout.listview_foot, null);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A page is loaded only when scrolling stops with the last row in view. With 20
                // comments plus the footer, rows 15 to 20 visible give 15 + 6 = 21, equal to
                // totalItemCount.
                if (itemCount == lastVisibility && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastVisibility = firstVisibleItem + visibleItemCount;
                itemCount = totalItemCount;

            }

        });
        canload = true;
        progress = footView.findViewById(R.id.progress);
        tv_load_all = (TextView) footView.findViewById(R.id.tv_load_all);
        // The footer is added before setAdapter below, an order that platforms before API 19
        // require.
        listView.addFooterView(footView);

        List<VideoRelation> mlist = new ArrayList<VideoRelation>();
        videoHeaderAdapter = new VideoHeaderAdapter(this,mlist);
        list_video_header.setAdapter(videoHeaderAdapter);

        list_video_header.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                // Choosing the current video again does nothing; another related video resets
                // paging and path and restarts the load chain. Exceptions, such as a position
                // outside the list, are ignored.
                try{
                    if(!videoHeaderAdapter.getList().get(position).getId().equals(id)){
                        id = videoHeaderAdapter.getList().get(position).getId();
                        pageCount = 1;
                        path = "";
                        searchDB();
                    }
                }catch(Exception e){
                }
            }
        });

        adapter = new MesAnserAdapter(this, dm.widthPixels);
        listView.setAdapter(adapter);
    }

    /**
     * 获取评论列表
     *
     */
    private class GetFootDataTask extends AsyncTask<Void, Void, Integer> {
        private String code;
        private JSONArray jArray_questions;
        private JSONObject jobj;
        private List<HttpPostUnit> paramsList;
        private String message = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Page 1 starts a fresh list, so the adapter is emptied before the request goes out.
            if(pageCount == 1){
                adapter.clearList();
            }
            paramsList = new ArrayList<HttpPostUnit>();
            // The request carries the page number, catid and id, with action "all".
            paramsList.add(new HttpPostUnit("page", pageCount+""));
            paramsList.add(new HttpPostUnit("catId", catid));
            paramsList.add(new HttpPostUnit("Id", id));
            paramsList.add(new HttpPostUnit("action", "all"));
        }

        @Override
        protected Integer doInBackground(Void... params) {
            String requery = comFunction.getDataFromServer("News/get_pushMessage_comments", paramsList, VideoDesActivity.this);
            System.out.println("==>+sss+requery: " + requery);
            // No response: message stays null and onPostExecute rolls the page back and warns.
            if (requery == null) {
                return null;
            } else {
                int size = 0;
                try {
                    jobj = new JSONObject(requery);
                    code = jobj.getString("code");
                    message = jobj.getString("message");
                    if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                        // optJSONArray gives null for a missing or non-array "data"; length() on
                        // it then throws, and the catch leaves size at 0.
                        jArray_questions = jobj.optJSONArray("data");
                        size = jArray_questions.length();
                        list_data = new ArrayList<>();
                        MesComments mc;
                        for (int i = 0; i < size; i++) {
                            mc = new MesComments();
                            mc.setAvatar(jArray_questions.getJSONObject(i).getString("avatar"));
                            mc.setContent(jArray_questions.getJSONObject(i).getString("content"));
                            mc.setCreat_at(jArray_questions.getJSONObject(i).getString("creat_at"));
                            mc.setUserid(jArray_questions.getJSONObject(i).getString("userid"));
                            mc.setUsername(jArray_questions.getJSONObject(i).getString("username"));
                            mc.setArea(jArray_questions.getJSONObject(i).getString("area"));
                            mc.setId(jArray_questions.getJSONObject(i).getString("id"));
                            mc.setSupport(jArray_questions.getJSONObject(i).getString("support"));
                            mc.setIs_zan(false);
                            list_data.add(mc);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The number of comments on this page; onPostExecute treats 0 as the end of the
                // list.
                return size;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Cleared first so loadMore can start the next page.
            getFootDataTask = null;
            progress.setVisibility(View.GONE);
            if (message != null) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    adapter.setList(list_data);
                    // An empty page ends paging and shows the "all loaded" footer text; a
                    // non-empty page keeps paging open.
                    if (result == 0) {
                        canload = false;
                        tv_load_all.setVisibility(View.VISIBLE);
                    } else {
                        canload = true;
                        tv_load_all.setVisibility(View.GONE);
                    }
                } else if (code.equals(HttpCode.SERVICE_NULL)) {
                    // The server answers an empty page with 500: every comment is loaded.
                    canload = false;
                    tv_load_all.setVisibility(View.VISIBLE);
                } else {
                    // Any other code rolls the page back and keeps paging open, so the next scroll
                    // asks for the same page again.
                    if (pageCount > 1) {
                        pageCount--;
                    }
                    canload = true;
                    tv_load_all.setVisibility(View.GONE);
                }
            } else {
                if (pageCount > 1) {
                    pageCount--;
                }
                comFunction.toastMsg(getString(R.string.toast_net_link), VideoDesActivity.this);
            }

            // Null list_data, nothing parsed yet, hides the comment section just like an empty
            // page.
            if(list_data != null){
                if(list_data.size() == 0){
                    lin_video_play_ass.setVisibility(View.GONE);
                }else{
                    lin_video_play_ass.setVisibility(View.VISIBLE);
                }
            }else{
                lin_video_play_ass.setVisibility(View.GONE);
            }
        }
    }

    private void getFootData(){
        if(comFunction.isWiFi_3G(this)){
            if(getFootDataTask == null){
                getFootDataTask = new GetFootDataTask();
                getFootDataTask.execute();
            }
        }else{
            // Offline, a page raised by loadMore is rolled back and its spinner hidden; page 1
            // stays as it is.
            if (pageCount > 1) {
                pageCount--;
                progress.setVisibility(View.GONE);
            }
            comFunction.toastMsg(getString(R.string.toast_net_link), this);
        }
    }
    /**
     * 加载更多
     */
    private void loadMore() {

        // Paging is blocked while a request runs or after the end was reached.
        if (canload && getFootDataTask == null) {
            pageCount++;
            progress.setVisibility(View.VISIBLE);
            getFootData();
        }
    }

    /**
     * Builds the two-row comment bar: lin_edit_01 holds a non-focusable field that acts as a
     * button, and lin_edit_02 holds the real input with cancel and send. The keyboard listener
     * keeps the rows in step with the keyboard.
     */
    private void initSend(){
        lin_video_detail = (LinearLayout) findViewById(R.id.lin_video_detail);
        lin_edit_01 = (LinearLayout) findViewById(R.id.lin_edit_01);
        lin_edit_02 = (LinearLayout) findViewById(R.id.lin_edit_02);
        text_edit_cancle = (TextView) findViewById(R.id.text_edit_cancle);
        text_edit_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only hides the keyboard; it clears no text and swaps no rows itself.
                View view = getWindow().peekDecorView();
                if (view != null) {
                    InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
        edit_input_01 = (ContainsEmojiEditText) findViewById(R.id.edit_input_01);
        // Not focusable, so a tap reaches its click listener instead of opening the keyboard on
        // this field.
        edit_input_01.setFocusable(false);

        edit_input_02 = (ContainsEmojiEditText) findViewById(R.id.edit_input_02);
        edit_input_01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-out user gets no input row.
                if(!LoginCheck.isLogin(VideoDesActivity.this)){
                    return;
                }
                lin_edit_01.setVisibility(View.GONE);
                lin_edit_02.setVisibility(View.VISIBLE);
                edit_input_02.setText("");
                edit_input_02.setFocusable(true);
                edit_input_02.setFocusableInTouchMode(true);
                edit_input_02.requestFocus();
                edit_input_02.requestFocusFromTouch();
                edit_input_02.performClick();
                InputMethodManager inputManager = (InputMethodManager) edit_input_02.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Opens the keyboard for edit_input_02 now that it has focus.
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        SoftKeyBoardListener.setListener(this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                // The input row is reset only when the keyboard appears while that row is hidden,
                // so text already typed is not cleared.
                if(lin_edit_02.getVisibility() != View.VISIBLE){
                    lin_edit_01.setVisibility(View.GONE);
                    lin_edit_02.setVisibility(View.VISIBLE);
                    edit_input_02.setText("");
                    edit_input_02.setFocusable(true);
                    edit_input_02.setFocusableInTouchMode(true);
                    edit_input_02.requestFocus();
                    edit_input_02.requestFocusFromTouch();
                    edit_input_02.performClick();
                }
            }
            @Override
            public void keyBoardHide(int height) {
                // Hiding the keyboard always returns to the button row.
                lin_edit_01.setVisibility(View.VISIBLE);
                lin_edit_02.setVisibility(View.GONE);
            }
        });
        edit_input_02 = (ContainsEmojiEditText) findViewById(R.id.edit_input_02);
        text_edit_send = (TextView) findViewById(R.id.text_edit_send);
        text_edit_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input shows a prompt instead of posting; a logged-out user sends no
                // request.
                if(Regular.stringIsNotEmpty(edit_input_02.getText().toString()))
                {
                    if(LoginCheck.isLogin(VideoDesActivity.this))
                    {
                        new PostTask().execute();
                    }
                }else{
                    comFunction.toastMsg("请输入内容", VideoDesActivity.this);
                }
            }
        });
    }
    /**
     * 发表评论
     */
    private class PostTask extends AsyncTask<Void, Void, Void> {
        private JSONObject jobj;
        private List<HttpPostUnit> paramsList;
        private String message = null,code;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();
            paramsList = new ArrayList<HttpPostUnit>();
            paramsList.add(new HttpPostUnit("Id", id));
            paramsList.add(new HttpPostUnit("userId", sp.getSp().getString("memberId", "")));
            paramsList.add(new HttpPostUnit("token", sp.getStringValues("token")));

            paramsList.add(new HttpPostUnit("catId", catid));
            paramsList.add(new HttpPostUnit("content",edit_input_02.getText().toString()));
        }
        @Override
        protected Void doInBackground(Void... params) {
            String requery = comFunction.getDataFromServer("News/add_pushMessage_comments",paramsList, VideoDesActivity.this);
            System.out.println("requery: " + requery);
            // No response: message stays null and the network toast is shown.
            if (requery == null) {
                return null;
            }
            try {
                jobj = new JSONObject(requery);
                code = jobj.getString("code");
                message = jobj.getString("message");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            getDataTask = null;
            // On success the keyboard is hidden, comments reload from page 1 to include the new
            // one, and the local count rises by one without a new detail request.
            if (message != null) {
                if (code.equals(HttpCode.SERVICE_SUCCESS)) {
                    View view = getWindow().peekDecorView();
                    if (view != null) {
                        InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    pageCount = 1;
                    getFootData();
                    comments++;
                    setComment(comments);
                    comFunction.toastMsg(message, VideoDesActivity.this);
                }else if (code.equals(HttpCode.SERVICE_OUT)) {
                    outLogin();
                }else{
                    comFunction.toastMsg(message, VideoDesActivity.this);
                }
            } else {
                comFunction.toastMsg(getString(R.string.toast_net_link),VideoDesActivity.this);
            }
            if (pd.isShowing()) {
                pd.dismiss();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * 登录过期，系统注销
     *
     */
    private void outLogin() {
        // Clears the stored user first, then leaves the logged-out handling to LoginCheck.
        sp.clearUser();
        LoginCheck.outLogin(this);
    }
    /**
     * 请求存储权限
     */
    private String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Downloads at once when both storage permissions are held; otherwise asks for them, and
     * onRequestPermissionsResult starts the download once they are granted.
     */
    private void showDialogTipUserRequestPermission() {
        if (checkPermissionAllGranted(permissions)){
            downloadVideo();
        }else{
            ActivityCompat.requestPermissions(this, permissions, MY_PERMISSION_REQUEST_CODE);
        }
    }
    /**
     * 检查权限是否授权
     *
     * @param permissions 权限列表
     *
     * @return true 全部授权，false，有权限未授权
     */
    private boolean checkPermissionAllGranted(String[] permissions) {
        // Checks every permission without stopping early; any one not granted makes the result
        // false.
        boolean isAllGranted = true;
        for (String per:permissions){
            if (ContextCompat.checkSelfPermission(this, per) != PackageManager.PERMISSION_GRANTED) {
                // 只要有一个权限没有被授权,就表明没有授权成功.
                isAllGranted = false;
            }
        }
        return isAllGranted;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSION_REQUEST_CODE) {
            // An empty grantResults array leaves isAllGranted true, so downloadVideo runs.
            boolean isAllGranted = true;
            // 判断是否所有的权限都已经授予了
            for (int grant : grantResults) {
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                    break;
                }
            }
            // A denial does nothing: no download and no message.
            if (isAllGranted) {
                downloadVideo();
            }
        }
    }

    /**
     * Marks the current video as downloaded when an ACTION_FINISHED broadcast carries the same url
     * as unit's first url; the other registered actions pass through without effect.
     */
    class UIRecive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent) {
            if ("ACTION_FINISHED".equals(intent.getAction())) {
                if(unit != null && unit.getUrloptions().size() > 0){
                    String url = intent.getStringExtra("url");
                    // Finishes for other videos are ignored; the match uses the url, the same
                    // value downloadVideo put into the VideoDownUnit.
                    if (unit.getUrloptions().get(0).equals(url)) {
                        flag = true;
                        setDownImg();
                    }
                }
            }
        }

    }
}
