/*
 * Shows the user's downloaded videos, read from the local SQLite "video" table on a background
 * task, above a list-header row that summarises in-progress downloads kept in the static
 * threadInfoList loaded from the thread DAO. A broadcast receiver keeps that header current as the
 * download service reports progress, stops, deletions and completions, and a completion also
 * reloads the downloaded list. The header's right-hand text toggles an edit mode with checkboxes
 * and a bottom bar, where select-all and delete act both on the header (all in-progress downloads
 * as one item) and on the adapter's checked rows. onCreate must run initHeader, then initBorder,
 * then getData, because setView and initData read views and threadInfoList set up by the earlier
 * calls.
 */
package com.telbetro.yinongbao.activity.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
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
import com.telbetro.yinongbao.adapter.video.MyVideoDownLoadAdapter;
import com.telbetro.yinongbao.cache.CommonUtil;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.download.db.ThreadDAO;
import com.telbetro.yinongbao.download.db.ThreadDAOImple;
import com.telbetro.yinongbao.download.entitis.ThreadInfo;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.service.DownloadService;
import com.telbetro.yinongbao.unit.VideoDownUnit;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的->我的视频->下载视频
 *
 */
public class MyDownLoadVideoActivity extends Activity {

	private RelativeLayout rl_back;// 返回
	private TextView tv_title, tv_header_right;// 头标题
	private DisplayMetrics dm;// 获取屏幕分辨率用
	private ListView mListView;// ListView布局
	private View header;// listview头
	private View lin_un_content;// 没有内容的时候
	private View rela_content;// 存在内容的时候
	private UIRecive mRecive;
	private List<VideoDownUnit> list_data;
	private TextView title;
	private TextView number;// 下载中的数量
	private TextView tv_context;
	private RelativeLayout rela_list_ho_team;// listview 头的布局
	private MyVideoDownLoadAdapter adapter;
	private ImageView image;// 头部图片
	private ImageView iv_check;
	private GetDataTask getDataTask;
	private DialogWait pd;
	/**
	 * Static so that setThreadInfoList can refill it from outside the activity; it holds the
	 * in-progress download records and stays null until initBorder first loads it.
	 */
	private static List<ThreadInfo> threadInfoList;

	/**
	 * IS_UPDATE is edit mode; IS_ALL remembers whether the last select-all press selected or
	 * cleared everything.
	 */
	private boolean IS_UPDATE = false;
	private boolean IS_ALL = false;
	private LinearLayout rl_bottom;
	private Button btn_all, btn_cancel;
	/**
	 * Whether the header row, standing for every in-progress download at once, is marked for
	 * deletion.
	 */
	private boolean check;
	/**
	 * 1 makes initData build a new adapter; ACTION_FINISHED sets 2 so the reload only refreshes
	 * the existing one.
	 */
	private int type;
	private ThreadDAO mDao = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_download_video);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		list_data = new ArrayList<VideoDownUnit>();
		pd = new DialogWait(MyDownLoadVideoActivity.this);
		mDao = new ThreadDAOImple(this);

		initHeader();
		initBorder();
		getData();

		mRecive = new UIRecive();
		IntentFilter filter = new IntentFilter();
		// Action names must match the broadcasts sent by the download service; the receiver is
		// removed again in onDestroy.
		filter.addAction("ACTION_UPDATE");
		filter.addAction("ACTION_FINISHED");
		filter.addAction("ACTION_STOP");
		filter.addAction("ACTION_DELETE");
		registerReceiver(mRecive, filter);
	}

	/**
	 * 设置头布局
	 */
	private void initHeader() {
		rl_back = (RelativeLayout) findViewById(R.id.rl_header_back);
		tv_title = (TextView) findViewById(R.id.tv_header_title);
		tv_header_right = (TextView) findViewById(R.id.tv_header_right);
		tv_header_right.setVisibility(View.VISIBLE);
		tv_header_right.setText(getString(R.string.edit));
		tv_title.setText(getString(R.string.tv_person_video));
		rl_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		tv_header_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Entering edit mode resets IS_ALL so the next select-all press selects rather
				// than clears.
				IS_UPDATE = !IS_UPDATE;
				adapter.setIS_UPDATE(IS_UPDATE);
				if (IS_UPDATE) {
					IS_ALL = false;
					rl_bottom.setVisibility(View.VISIBLE);
					iv_check.setVisibility(View.VISIBLE);
					tv_header_right.setText(getString(R.string.cancle));
				} else {
					iv_check.setVisibility(View.GONE);
					rl_bottom.setVisibility(View.GONE);
					tv_header_right.setText(getString(R.string.edit));

				}

			}
		});
	}

	/**
	 * 改变显示状态
	 * 
	 */
	private void setView() {
		// The empty view appears only when there are neither downloaded videos nor in-progress
		// downloads; threadInfoList must already be loaded by initBorder.
		if (list_data.size() == 0 && threadInfoList.size() == 0) {
			// 没有视频
			lin_un_content.setVisibility(View.VISIBLE);
			rela_content.setVisibility(View.GONE);
			tv_header_right.setVisibility(View.GONE);
		} else {
			lin_un_content.setVisibility(View.GONE);
			rela_content.setVisibility(View.VISIBLE);
			tv_header_right.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 初始化列表、列表头和底部按钮
	 */
	private void initBorder() {
		lin_un_content = findViewById(R.id.lin_un_content);
		rela_content = findViewById(R.id.rela_content);
		mListView = (ListView) findViewById(R.id.listview);
		check = false;
		type = 1;
		header = getLayoutInflater().inflate(
				R.layout.view_my_collect_expert_header, null);
		rela_list_ho_team = (RelativeLayout) header
				.findViewById(R.id.rela_list_ho_team);
		image = (ImageView) header.findViewById(R.id.image);
		// Width is a quarter of the screen and height three sixteenths, a 4:3 box; on a 1080 px
		// screen that is 270 by 201, as integer division gives 1080 / 16 = 67 and 67 * 3 = 201.
		image.setLayoutParams(new RelativeLayout.LayoutParams(dm.widthPixels
				/ 4, dm.widthPixels / 16 * 3));
		iv_check = (ImageView) header.findViewById(R.id.iv_check);
		number = (TextView) header.findViewById(R.id.number);
		tv_context = (TextView) header.findViewById(R.id.context);
		title = (TextView) header.findViewById(R.id.title);
		title.setTextSize(16);
		tv_context.setTextSize(16);
		header.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// In edit mode a tap selects or clears the whole in-progress group; otherwise it
				// opens the in-progress download screen.
				if (IS_UPDATE) {
					check = !check;
					iv_check.setBackgroundResource(check ? R.mipmap.btn_collect_checked: R.mipmap.btn_collect_uncheck);
					adapter.setCheck(check);
					adapter.setTextEdit();
				} else {
					new IntentToOther(MyDownLoadVideoActivity.this, VideoDownLoadActivity.class, null);
				}

			}

		});
		mListView.addHeaderView(header);
		// Loaded before setListHeader, which reads its size.
		threadInfoList = mDao.getAllThreads();
		setListHeader();
		rl_bottom = (LinearLayout) findViewById(R.id.rl_bottom);
		btn_all = (Button) findViewById(R.id.btn_all);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);

		btn_all.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IS_ALL = !IS_ALL;
				// The header is marked only when in-progress downloads exist, so select-all on an
				// empty group leaves it unchecked.
				if (IS_ALL) {
					if (threadInfoList.size() != 0) {
						check=true;
						iv_check.setBackgroundResource(R.mipmap.btn_collect_checked);
					} else {
						check=false;
						iv_check.setBackgroundResource(R.mipmap.btn_collect_uncheck);
					}
					adapter.setCheck(check);
					adapter.checkAll();
				} else {
					check=false;
					iv_check.setBackgroundResource(R.mipmap.btn_collect_uncheck);
					adapter.setCheck(check);
					adapter.clearCheck();
				}
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deletion runs if any adapter row or the header is selected; otherwise a toast
				// reports that no video was chosen.
				if (adapter.getChickSize() > 0 || check) {
					if (check) {
						// Cancels and removes every in-progress download, so the header selection
						// is cleared afterwards.
						delData();
						check=false;
						adapter.setCheck(false);
					}
					if (adapter.getChickSize() > 0) {
						adapter.delData();
						// Checked units are gathered first and removed afterwards, so list_data is
						// not changed while being walked by index.
						List<VideoDownUnit> list = new ArrayList<>();
						for (int i = 0; i < list_data.size(); i++) {
							if (list_data.get(i).isCheck()) {
								list.add(list_data.get(i));
							}
						}
						for (VideoDownUnit unit : list) {
							list_data.remove(unit);
						}
						adapter.notifyDataSetChanged();
					}
					adapter.setTextEdit();
					setListHeader();
					// The bar is shown only in edit mode, so flipping the flag here normally
					// returns to the normal view after a delete.
					IS_UPDATE = !IS_UPDATE;
					adapter.setIS_UPDATE(IS_UPDATE);
					if (IS_UPDATE) {
						rl_bottom.setVisibility(View.VISIBLE);
						iv_check.setVisibility(View.VISIBLE);
						tv_header_right.setText(getString(R.string.cancle));
					} else {
						iv_check.setVisibility(View.GONE);
						rl_bottom.setVisibility(View.GONE);
						tv_header_right.setText(getString(R.string.edit));
					}

				} else {
					comFunction.toastMsg("尚未选择视频",
							MyDownLoadVideoActivity.this);
				}

			}
		});
	}

	public static void setThreadInfoList(List<ThreadInfo> list) {
		// Does nothing until initBorder has set the list; refilling in place keeps the same list
		// object referenced everywhere.
		if (threadInfoList != null) {
			threadInfoList.clear();
			threadInfoList.addAll(list);
		}
	}

	/**
	 * 从本地数据库读取已下载视频
	 */
	private void getData() {
		// Prevents a second load while one is running; onPostExecute sets the field back to null.
		if (getDataTask == null) {
			getDataTask = new GetDataTask();
			getDataTask.execute();
		}
	}

	/**
	 * 显示数据
	 */

	private void initData(int count) {
		// A reload with type 2 can reuse the adapter because list_data is the same list object
		// given to it, refilled in place.
		if (type == 1 || adapter == null) {
			adapter = new MyVideoDownLoadAdapter(this, dm.widthPixels,
					list_data);
			adapter.setTextView(btn_cancel);
			mListView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		setView();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Download state may have changed while the screen was hidden, so the header is refreshed
		// on each return.
		setListHeader();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mRecive);
		super.onDestroy();
	}

	/**
	 * 设置布局
	 */
	private void setListHeader() {
		// With nothing downloading the header is hidden and its selection cleared, since there is
		// nothing left to select.
		if (threadInfoList.size() == 0) {
			check=false;
			rela_list_ho_team.setVisibility(View.GONE);
			setView();
		} else {
			rela_list_ho_team.setVisibility(View.VISIBLE);
			number.setText(threadInfoList.size() + "");
			// The idle text shows when the service's message map is null or empty and hides when
			// the map has entries.
			if (DownloadService.messageMap != null) {
				if (DownloadService.messageMap.size() == 0) {
					tv_context.setVisibility(View.VISIBLE);
				} else {
					tv_context.setVisibility(View.GONE);
				}
			} else {
				tv_context.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * 删除
	 */
	public void delData() {
		// For each record: cancel it in the service when the message map exists, delete its DAO
		// entry, then delete its file in the app video folder named by the URL's last segment.
		for (int i = 0; i < threadInfoList.size(); i++) {
			if (DownloadService.messageMap != null) {
				DownloadService.cancelDownLoad(threadInfoList.get(i).getUrl());
			}
			// Exceptions are swallowed per record so one failure does not stop the remaining
			// deletions.
			try {
				mDao.deleteThread(threadInfoList.get(i).getUrl());
				File file = new File(CommonUtil.getRootFilePath()
						+ getString(R.string.app_path_video),
						getfileName(threadInfoList.get(i).getUrl()));
				if (file.exists()) {
					file.delete();
				}
			} catch (Exception e) {
			}
		}
		threadInfoList.clear();
	}
	/**
	 * 根据URL确定文件名称 
	 */
	private String getfileName(String url) {
		// Takes the text after the last slash, e.g. "a/b/clip.mp4" gives "clip.mp4"; a URL with no
		// slash gives lastIndexOf -1, so the whole string is returned.
		return url.substring(url.lastIndexOf("/") + 1);
	}
	/**
	 * 异步操作数据
	 *
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Integer> {
		private VideoDownUnit unit;
		/**
		 * Filled on the background thread and copied into list_data only in onPostExecute, on the
		 * UI thread, so the adapter's list is not touched off the main thread.
		 */
		private List<VideoDownUnit> loaded = new ArrayList<VideoDownUnit>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int count = 0;
			SQLiteDatabase db = comFunction.dbOpen(MyDownLoadVideoActivity.this);
			Cursor cursor = null;
			try {
				cursor = db
						.rawQuery(
								"select id, title, imageUrl, size, url from video",
								null);
				// If the query throws, count stays 0 and the catch hides the error.
				count = cursor.getCount();
				if (count > 0 && cursor.moveToFirst()) {
					do {
						unit = new VideoDownUnit();
						unit.setId(cursor.getString(0));
						unit.setTitle(cursor.getString(1));
						unit.setImageUrl(cursor.getString(2));
						unit.setSize(cursor.getString(3));
						unit.setUrl(cursor.getString(4));
						// Rows start unchecked so a reload never carries over a selection.
						unit.setCheck(false);
						loaded.add(unit);
					} while (cursor.moveToNext());
				}

			} catch (Exception e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				// The database is closed in finally, so a failed query still releases it.
				db.close();
			}
			return count;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Cleared first so a later getData call can start a new load.
			getDataTask = null;
			list_data.clear();
			list_data.addAll(loaded);
			initData(result);
			if (pd.isShowing()) {
				pd.dismiss();
			}
			super.onPostExecute(result);
		}

	}

	class UIRecive extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int index = -1;
			
			// A finished download reloads the downloaded list, keeping the current adapter, and
			// drops the finished URL from the in-progress list.
			if ("ACTION_FINISHED"
					.equals(intent.getAction())) {
				type=2;
				getData();
				String url = intent.getStringExtra("url");
				// The loop keeps the last matching index, so only one entry with that URL is
				// removed.
				for (int i = 0; i < threadInfoList.size(); i++) {
					if (threadInfoList.get(i).getUrl().equals(url)) {
						index = i;
					}
				}
				if (index >= 0) {
					threadInfoList.remove(index);
				}
				setListHeader();
				
			} else if ("ACTION_STOP".equals(intent
					.getAction())) {
				setListHeader();
			} else if ("ACTION_DELETE".equals(intent
					.getAction())) {
				String url = intent.getStringExtra("url");
				for (int i = 0; i < threadInfoList.size(); i++) {
					if (threadInfoList.get(i).getUrl().equals(url)) {
						index = i;
					}
				}
				if (index >= 0) {
					threadInfoList.remove(index);
				}
				setListHeader();

			} else if ("ACTION_UPDATE".equals(intent
					.getAction())) {
				// A progress update means a download is active, so the idle text is hidden.
				tv_context.setVisibility(View.GONE);
			}
		}

	}

}
