/*
 * Lists the download records read from ThreadDAO, shows them through VideoDownLoadAdapter, and
 * lets the user start or pause every download or enter edit mode to select and delete entries. The
 * list_data object is shared: the adapter gets the same list, and after a delete it is also handed
 * to MyDownLoadVideoActivity. Live state reaches the screen through the UIRecive broadcast
 * receiver, registered in onCreate and unregistered in onDestroy. Each broadcast updates the
 * adapter and calls setBtnText, which sets the start/pause control from DownloadService.messageMap
 * and closes the wait dialog. IS_UPDATE tracks edit mode and IS_ALL tracks the select-all toggle.
 */
package com.telbetro.yinongbao.activity.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.adapter.video.VideoDownLoadAdapter;
import com.telbetro.yinongbao.dialog.DialogChooseTitle;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.download.db.ThreadDAO;
import com.telbetro.yinongbao.download.db.ThreadDAOImple;
import com.telbetro.yinongbao.download.entitis.ThreadInfo;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.service.DownloadService;
import com.telbetro.yinongbao.unit.VideoDownUnit;

import java.util.ArrayList;
import java.util.List;

public class VideoDownLoadActivity extends Activity {

    private RelativeLayout rl_back;
    private TextView tv_title;
    private TextView tv_header_right;
    private ThreadDAO mDao = null;
    private List<ThreadInfo> list_data;
    private VideoDownLoadAdapter adapter;
    private ListView mListView;
    private TextView tv_control;
    private ImageView img_control;
    private DialogChooseTitle dialog;
    private View lin_un_content;
    private View rela_content;
    private LinearLayout rl_bottom;
    /**
     * True while in edit mode, where the bottom bar with select-all and delete is shown instead of
     * the start/pause control.
     */
    private boolean IS_UPDATE = false;
    /**
     * State of the select-all toggle; it is reset to false each time edit mode is entered, so the
     * first press selects all.
     */
    private boolean IS_ALL = false;
    private Button btn_all;
    private Button btn_cancel;
    private DisplayMetrics dm;
    private View lin_control;
    /**
     * The wait dialog is opened while downloads are being stopped and closed by setBtnText on the
     * next broadcast.
     */
    private DialogWait pd;
    private UIRecive mRecive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DarkHelper.setDark(this);
        setContentView(R.layout.activity_video_download);
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        pd=new DialogWait(this);
        mDao = new ThreadDAOImple(this);
        // The finished field is overwritten as a status marker: -3 when DownloadService reports
        // the URL as downloading, -4 otherwise.
        list_data=mDao.getAllThreads();
        for (int i=0;i<list_data.size();i++){
            if(DownloadService.isIsDowning(list_data.get(i).getUrl())){
                list_data.get(i).setFinished(-3);
            }else {
                list_data.get(i).setFinished(-4);
            }
        }
        // This dialog confirms a start when the device is not on WiFi; its submit button closes it
        // and starts all downloads.
        dialog=new DialogChooseTitle(this, getString(R.string.tv_down_video_hint_title), getString(R.string.tv_down_video_hint));
        dialog.setBtn_submitText(getString(R.string.tv_down_video_goon));
        dialog.setSumbitClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                allStart();
            }
        });
        // initHeader and initBorder must run before initData: initData uses mListView and
        // btn_cancel, and setView uses views from both methods.
        initHeader();
        initBorder();
        initData();
        mRecive=new UIRecive();
        IntentFilter filter=new IntentFilter();
        filter.addAction("ACTION_UPDATE");
        filter.addAction("ACTION_FINISHED");
        filter.addAction("ACTION_STOP");
        filter.addAction("ACTION_DELETE");
        filter.addAction("ACTION_ERROR");
        // The receiver is registered only after the adapter exists, because onReceive calls into
        // it.
        registerReceiver(mRecive,filter);
        setBtnText();
    }

    private void initData() {
        // The adapter gets the same list_data object, so entries removed here show up after
        // notifyDataSetChanged.
        adapter=new VideoDownLoadAdapter(this,dm.widthPixels,list_data,pd);
        adapter.setTextView(btn_cancel);
        mListView.setAdapter(adapter);
        setView();
    }

    private void initHeader() {
        rl_back=(RelativeLayout) findViewById(R.id.rl_header_back);
        tv_title=(TextView) findViewById(R.id.tv_header_title);
        tv_header_right=(TextView) findViewById(R.id.tv_header_right);
        tv_header_right.setVisibility(View.VISIBLE);
        tv_header_right.setText(getString(R.string.edit));
        tv_title.setText(getString(R.string.tv_down_video));
        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_header_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header button toggles edit mode and swaps between the bottom bar and the
                // control bar, with the matching label.
                IS_UPDATE=!IS_UPDATE;
                adapter.setIS_UPDATE(IS_UPDATE);
                if(IS_UPDATE){
                    IS_ALL=false;
                    rl_bottom.setVisibility(View.VISIBLE);
                    lin_control.setVisibility(View.GONE);
                    tv_header_right.setText(getString(R.string.cancle));
                }else {
                    rl_bottom.setVisibility(View.GONE);
                    lin_control.setVisibility(View.VISIBLE);
                    tv_header_right.setText(getString(R.string.edit));
                }
            }
        });
    }

    private void setView() {
        // An empty list shows the empty placeholder and hides the edit button, since there is
        // nothing to edit.
        if (list_data.size()==0){
            lin_un_content.setVisibility(View.VISIBLE);
            rela_content.setVisibility(View.GONE);
            tv_header_right.setVisibility(View.GONE);
        }else {
            lin_un_content.setVisibility(View.GONE);
            rela_content.setVisibility(View.VISIBLE);
            tv_header_right.setVisibility(View.VISIBLE);
        }
    }

    private void initBorder() {
        img_control=(ImageView) findViewById(R.id.img_control);
        tv_control=(TextView) findViewById(R.id.tv_control);
        lin_control=findViewById(R.id.lin_control);
        lin_un_content=findViewById(R.id.lin_un_content);
        rela_content=findViewById(R.id.rela_content);
        mListView=(ListView)findViewById(R.id.listview);
        rl_bottom = (LinearLayout) findViewById(R.id.rl_bottom);
        btn_all = (Button) findViewById(R.id.btn_all);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press flips between selecting all rows and clearing every check.
                IS_ALL=!IS_ALL;
                if(IS_ALL){
                    adapter.checkAll();
                }else {
                    adapter.clearCheck();
                }
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // indexList holds the selected positions in list_data; with none selected, only a
                // toast is shown.
                if (adapter.indexList.size() > 0) {
                    adapter.delData();
                    // Records are gathered first and removed afterwards by object, so positions
                    // still to be read are not shifted: with positions 1 and 3 of five selected,
                    // removing position 1 first would move the old position 3 to 2.
                    List<ThreadInfo> list=new ArrayList<ThreadInfo>();
                    for(int i=0;i<adapter.indexList.size();i++){
                        ThreadInfo info=list_data.get(Integer.valueOf(adapter.indexList.get(i)));
                        DownloadService.cancelDownLoad(info.getUrl());
                        list.add(info);
                    }
                    for(ThreadInfo item:list){
                        list_data.remove(item);
                    }
                    // The reduced list is also handed to MyDownLoadVideoActivity so it sees the
                    // same entries.
                    MyDownLoadVideoActivity.setThreadInfoList(list_data);
                    adapter.resetImg();
                    adapter.indexList.clear();
                    adapter.notifyDataSetChanged();
                    setView();
                    // Flipping IS_UPDATE here repeats the header button's toggle, so a delete made
                    // in edit mode ends edit mode.
                    IS_UPDATE=!IS_UPDATE;
                    adapter.setIS_UPDATE(IS_UPDATE);
                    if (IS_UPDATE) {
                        rl_bottom.setVisibility(View.VISIBLE);
                        lin_control.setVisibility(View.GONE);
                        tv_header_right.setText(getString(R.string.cancle));
                    } else {
                        rl_bottom.setVisibility(View.GONE);
                        lin_control.setVisibility(View.VISIBLE);
                        tv_header_right.setText(getString(R.string.edit));
                    }
                } else {
                    comFunction.toastMsg("尚未选择视频", VideoDownLoadActivity.this);
                }
            }
        });
        findViewById(R.id.view_control).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                brnClick();
            }
        });
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mRecive);
        super.onDestroy();
    }

    class UIRecive extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // An update carries the downloaded amount ("start"), the total ("length") and a speed
            // string, and the adapter matches them to a row by URL.
            if("ACTION_UPDATE".equals(intent.getAction())){
                double start=intent.getDoubleExtra("start",0);
                double length=intent.getDoubleExtra("length",0);
                String url=intent.getStringExtra("url");
                String speed=intent.getStringExtra("speed");
                adapter.setProgress(start,length,speed,url);
                setBtnText();
            }else if("ACTION_FINISHED".equals(intent.getAction())){
                String url=intent.getStringExtra("url");
                // The first entry whose URL matches is removed through the adapter; -1 means the
                // URL is not in this list and nothing is removed.
                int index=-1;
                for(int i=0;i<list_data.size();i++){
                    if(list_data.get(i).getUrl().equals(url)){
                        index=i;
                        break;
                    }
                }
                if(index!=-1){
                    adapter.removeItem(index);
                }
                setBtnText();
                setView();
            }else if("ACTION_STOP".equals(intent.getAction())){
                String url=intent.getStringExtra("url");
                // A stopped download is marked in the adapter by its URL.
                adapter.setStop(url);
                setBtnText();
            } else if("ACTION_DELETE".equals(intent.getAction())){
                setBtnText();
            }else if("ACTION_ERROR".equals(intent.getAction())){
                comFunction.toastMsg("error",VideoDownLoadActivity.this);
            }
        }
    }

    /**
     * The control shows "start" when messageMap is null or empty, and "stop" when it has entries.
     */
    private void setBtnText(){
        if(DownloadService.messageMap!=null){
            if(DownloadService.messageMap.size()==0){
                tv_control.setText(getString(R.string.tv_down_video_star));
                img_control.setImageResource(R.mipmap.video_down_start);
            }else {
                tv_control.setText(getString(R.string.tv_down_video_stop));
                img_control.setImageResource(R.mipmap.video_down_stop);
            }
        }else {
            tv_control.setText(getString(R.string.tv_down_video_star));
            img_control.setImageResource(R.mipmap.video_down_start);
        }
        // Any broadcast or initial setup ends the wait dialog opened when stopping.
        if(pd.isShowing()){
            pd.dismiss();
        }
    }

    private void brnClick(){
        // Nothing happens without WiFi or mobile data except a toast. The current label decides
        // whether the press starts or stops downloads.
        if(comFunction.isWiFi_3G(this)){
            if(tv_control.getText().toString().equals(getString(R.string.tv_down_video_star))){
                // On WiFi the downloads start at once; on another connection the confirmation
                // dialog asks first.
                if(comFunction.isWiFi(this)){
                    allStart();
                }else {
                    dialog.show();
                }
            }else {
                // Every entry that DownloadService reports as downloading is stopped. The wait
                // dialog is opened once and stays open until a broadcast reaches setBtnText.
                for(int i=0;i<list_data.size();i++){
                    if(DownloadService.isIsDowning(list_data.get(i).getUrl())){
                        if(!pd.isShowing()){
                            pd.show();
                        }
                        DownloadService.stopDownLoad(list_data.get(i).getUrl());
                    }
                }
            }
        }else {
            comFunction.toastMsg(getString(R.string.toast_net_link), this);
        }
    }

    /**
     * Starts DownloadService once for each entry not already downloading, passing a VideoDownUnit
     * built from the stored record under the "video" key.
     */
    private void allStart(){
        for(int i=0;i<list_data.size();i++){
            if(!DownloadService.isIsDowning(list_data.get(i).getUrl())){
                Intent intent1=new Intent(this, DownloadService.class);
                Bundle bundle=new Bundle();
                VideoDownUnit video=new VideoDownUnit();
                video.setId(list_data.get(i).getId());
                video.setImageUrl(list_data.get(i).getImg());
                video.setTitle(list_data.get(i).getTitle());
                video.setUrl(list_data.get(i).getUrl());
                bundle.putSerializable("video",video);
                intent1.putExtras(bundle);
                // On API 26 and above the service is started with startForegroundService,
                // otherwise with startService.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                    startForegroundService(intent1);
                }else {
                    startService(intent1);
                }
                // The row is seeded with its stored progress and a zero speed until the first
                // update broadcast arrives.
                adapter.setProgress(list_data.get(i).getStart(),list_data.get(i).getLength(),"0.00Kb/s",list_data.get(i).getUrl());
            }
        }
    }
}
