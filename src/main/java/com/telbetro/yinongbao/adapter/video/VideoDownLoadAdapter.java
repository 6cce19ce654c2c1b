/*
 * Lists unfinished video downloads with a progress bar and a status text per row, and lets the
 * user start, stop or delete them. getView records each row's views in viewMap under the download
 * URL. setProgress and setStop use that map to update rows as progress reports arrive. A tap
 * starts or stops the download through DownloadService, warning first when not on Wi-Fi. In edit
 * mode a tap instead toggles a selection that is kept in two forms, indexList and mImage_bs.
 * delData then removes the selected downloads' thread records and files.
 */
package com.telbetro.yinongbao.adapter.video;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.cache.CommonUtil;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.dialog.DialogChooseTitle;
import com.telbetro.yinongbao.dialog.DialogWait;
import com.telbetro.yinongbao.download.db.ThreadDAO;
import com.telbetro.yinongbao.download.db.ThreadDAOImple;
import com.telbetro.yinongbao.download.entitis.ThreadInfo;
import com.telbetro.yinongbao.helper.ColorHelper;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.service.DownloadService;
import com.telbetro.yinongbao.unit.VideoDownUnit;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;


public class VideoDownLoadAdapter extends BaseAdapter {

	private boolean IS_UPDATE = false;
	/**
	 * Positions of checked rows, stored as decimal strings. mImage_bs holds the same selection as
	 * booleans by position, and both must stay in step with list.
	 */
	public List<String> indexList = new ArrayList<String>();
	private List<ThreadInfo> list;

	/**
	 * Maps a URL to the views of the row last built for it. Updates for a URL with no entry are
	 * ignored.
	 */
	private Map<String, VideoDownPag> viewMap;

	private Vector<Boolean> mImage_bs = new Vector<Boolean>();
	private DialogWait pd;
	private ImageLoader mImageLoader;
	private LayoutInflater inflater;
	private Context context;
	private int width;
	
	DecimalFormat df = new DecimalFormat("#.00");
	private Button button;
	private boolean loadDelete = false;
	int deleteSize;

	private DialogChooseTitle dialog;
	/**
	 * Row to start. It is set before allStart runs, whether directly or from the dialog's continue
	 * button.
	 */
	private int chose_pos;
	

	public VideoDownLoadAdapter(Context context, int width, List<ThreadInfo> l, DialogWait pd) {
		inflater = LayoutInflater.from(context);
		this.width = width;
		this.context = context;

		this.list = l;
		mImageLoader = new ImageLoader(context);
		viewMap = new HashMap<String, VideoDownPag>();
		for(int i=0;i<l.size();i++){
			mImage_bs.add(false);
		}
		this.pd = pd;
		
		// Shown when the network is not Wi-Fi. Its continue button closes it and starts the
		// download for chose_pos.
		dialog = new DialogChooseTitle(context, context.getString(R.string.tv_down_video_hint_title), context.getString(R.string.tv_down_video_hint));
		dialog.setBtn_submitText(context.getString(R.string.tv_down_video_goon));
		dialog.setSumbitClick(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				allStart();
			}
		});
	}

	/**
	 * Stores start and total on the first ThreadInfo whose URL matches, then updates that row's
	 * bar and speed text.
	 */
	public void setProgress(double start, double totle, String speed, String url) {
		
		if(viewMap.get(url)==null){
			return;
		}
		ThreadInfo ti = null;
		for(int i=0;i<list.size();i++){
			if(list.get(i).getUrl().equals(url)){
				ti = list.get(i);
				ti.setStart(start);
				ti.setLength(totle);
				break;
			}
		}
		
		if(ti!=null){
			// start 512 and length 2048 give 25. When the length is not positive, the percent is
			// forced to 0.
			int percent = (int) (ti.getStart() / ti.getLength() * 100 );
			percent = ti.getLength()>0? percent : 0;
			
			viewMap.get(url).getProgressBar().setProgress(percent);
			viewMap.get(url).getTextView().setText(speed);
			viewMap.get(url).getTextView().setTextColor(
					ColorHelper.getGrayHint(this.context));
		}
		
	}
	
	public void setStop(String url) {

		if(viewMap.get(url)==null){
			return;
		}
		viewMap.get(url).getTextView().setText(context.getString(R.string.tv_video_stop));
		viewMap.get(url).getTextView().setTextColor(
				context.getResources().getColor(R.color.btn_orange));
	}

	public boolean getIS_UPDATE() {
		return IS_UPDATE;
	}

	public void setIS_UPDATE(boolean IS_UPDATE) {
		this.IS_UPDATE = IS_UPDATE;
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds one false flag per row, for use after list changes size. indexList is left as it
	 * is.
	 */
	public void resetImg() {
		mImage_bs.clear();
		for (int i = 0; i < list.size(); i++) {
			mImage_bs.add(false);
		}
		setTextEdit();
	}

	/**
	 * An out-of-range position does nothing. Removing 2 when indexList is ["1","3","5"] leaves
	 * ["1","2","4"], because positions after it shift down by one.
	 */
	public void removeItem(int i) {
		if (list.size() > i) {
			list.remove(i);
			mImage_bs.remove(i);
			notifyDataSetChanged();

			int pos = -1;
			for (int j = 0; j < indexList.size(); j++) {
				if (indexList.get(j).equals(i + "")) {
					pos = j;
					break;
				}
			}

			if (!(pos == -1)) {
				indexList.remove(pos);
			}

			for (int j = 0; j < indexList.size(); j++) {
				int k = Integer.valueOf(indexList.get(j));
				if (k > i) {
					indexList.set(j, (k - 1) + "");
				}
			}

			setTextEdit();
		}

	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {

		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		convertView = inflater.inflate(R.layout.adapter_video_download, null);
		final ImageView iv_check = (ImageView) convertView
				.findViewById(R.id.iv_check);
		ImageView image = (ImageView) convertView.findViewById(R.id.image);

		TextView context = (TextView) convertView.findViewById(R.id.context);
		TextView tv_title = (TextView) convertView.findViewById(R.id.title);
		TextView tv_size = (TextView) convertView.findViewById(R.id.size);

		// A running download keeps the gray status color. Otherwise the row shows the stopped text
		// in orange.
		if(DownloadService.isIsDowning(list.get(position).getUrl())){
			context.setTextColor(
					ColorHelper.getGrayHint(this.context));
			context.setTextColor(
					ColorHelper.getGrayHint(this.context));
		}else{
			context.setTextColor(
					this.context.getResources().getColor(R.color.btn_orange));
			context.setText(this.context.getString(R.string.tv_video_stop));
		}

		int dPercent = 0;
		ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.n_progress);
		try {
			dPercent =   (int) (list.get(position).getStart() / list.get(position).getLength() * 100);
		} catch (Exception e) {
		}
		progressBar.setProgress(dPercent);
		// Registered before the call below, so setProgress finds this row's views.
		viewMap.put(list.get(position).getUrl(), new VideoDownPag(progressBar, context));
		if(DownloadService.isIsDowning(list.get(position).getUrl())){
			setProgress(list.get(position).getStart(), list.get(position).getLength(), "0.00Kb/s", list.get(position).getUrl());
		}

		if (IS_UPDATE) {
			iv_check.setVisibility(View.VISIBLE);
		} else {
			iv_check.setVisibility(View.GONE);
		}
		if (mImage_bs.elementAt(position)) {
			iv_check.setBackgroundResource(R.mipmap.btn_collect_checked);
		} else {
			iv_check.setBackgroundResource(R.mipmap.btn_collect_uncheck);
		}

		// The length is in bytes, so 1572864 shows as 1.50MB.
		tv_size.setText(df.format(list.get(position).getLength()/1024.0/1024)+"MB");
		tv_title.setText(list.get(position).getTitle());
		tv_title.setTextSize(16);
		image.setLayoutParams(new RelativeLayout.LayoutParams(width / 4, width / 16 * 3));
		mImageLoader.DisplayImage(list.get(position).getImg(), image,
				false);

		convertView.findViewById(R.id.rela_list_ho_team).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (getIS_UPDATE()) {
							changeState(position);
							setTextEdit();
						} else {

							// With no Wi-Fi or mobile connection the tap only shows a toast.
							if(!comFunction.isWiFi_3G(VideoDownLoadAdapter.this.context)){
								comFunction.toastMsg(VideoDownLoadAdapter.this.context.getString(R.string.toast_net_link), VideoDownLoadAdapter.this.context);
								return;
							}
							
							// A running download is stopped under the wait dialog. Otherwise the
							// download is started at once on Wi-Fi, or after the dialog on other
							// networks.
							if(DownloadService.isIsDowning(list.get(position).getUrl())){
								pd.show();
								DownloadService.stopDownLoad(list.get(position).getUrl());
							}else{
								chose_pos = position;
								
								if(comFunction.isWiFi(VideoDownLoadAdapter.this.context)){
									allStart();
								}else{
									dialog.show();
								}
								
							}
							
						}
					}

				});


		return convertView;
	}
	
	/**
	 * Builds a VideoDownUnit from the chosen row and starts DownloadService, as a foreground
	 * service on Android O and later. It then redraws the row's progress straight away.
	 */
	private void allStart(){
		Intent intent = new Intent(context, DownloadService.class);

		Bundle bundle = new Bundle();
		VideoDownUnit vu =new VideoDownUnit();
		vu.setId(list.get(chose_pos).getId());
		vu.setImageUrl(list.get(chose_pos).getImg());
		vu.setTitle(list.get(chose_pos).getTitle());
		vu.setUrl(list.get(chose_pos).getUrl());
		bundle.putSerializable("video",vu);
		intent.putExtras(bundle);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		}else{
			context.startService(intent);
		}
		setProgress(list.get(chose_pos).getStart(), list.get(chose_pos).getLength(), "0.00Kb/s", list.get(chose_pos).getUrl());
	}

	public void clearCheck() {
		indexList.clear();

		for (int i = 0; i < mImage_bs.size(); i++) {
			mImage_bs.setElementAt(false, i);
		}
		setTextEdit();
		notifyDataSetChanged();
	}

	public void checkAll() {
		indexList.clear();

		for (int i = 0; i < mImage_bs.size(); i++) {
			indexList.add(i + "");
			mImage_bs.setElementAt(true, i);
		}
		setTextEdit();
		notifyDataSetChanged();
	}

	/**
	 * Toggles the row in both selection stores. Returns true when the row becomes checked.
	 */
	public boolean changeState(int pos) {
		boolean b = false;

		if (indexList.contains(pos + "")) {
			indexList.remove(pos + "");
		} else {
			indexList.add(pos + "");
			b = true;
		}
		mImage_bs.setElementAt(!mImage_bs.elementAt(pos), pos);
		notifyDataSetChanged();
		return b;
	}

	
	public void setTextView(Button btn_add) {
		this.button = btn_add;
	}

	private void setLoadDelete(boolean b) {
		loadDelete = b;
	}

	/**
	 * The count is the number of selected positions, plus one when a button is set and loadDelete
	 * is true. Zero shows the plain label; otherwise "{1}" is replaced by the count.
	 */
	private void setTextEdit() {
		deleteSize = indexList.size();
		if (button != null && loadDelete) {
			
			deleteSize += 1;
		}
		
		if (deleteSize == 0) {
			button.setText(context.getString(R.string.btn_video_del));
		} else {
			button.setText(context.getString(R.string.btn_video_del_2).replace(
					"{1}", "" + deleteSize));
		}

	}

	/**
	 * For each selected position, deletes the thread record for its URL and the file named after
	 * the URL's last segment in the video folder. A failure skips only that item. list and
	 * indexList are not changed here, but the button label is reset.
	 */
	public void delData() {
		ThreadDAO threadDAO = new ThreadDAOImple(context);
		for(int i=0;i<indexList.size();i++){
			try {
				threadDAO.deleteThread(list.get(Integer.valueOf(indexList.get(i))).getUrl());
				File file = new File(CommonUtil.getRootFilePath()
						+ context.getString(R.string.app_path_video),
						getfileName(list.get(Integer.valueOf(indexList.get(i))).getUrl()));

				if (file.exists()) {
					file.delete();
				}
			} catch (Exception e) {

			}
		}
		button.setText(context.getString(R.string.btn_video_del));
	}
	
	/**
	 * Returns the text after the last slash, or the whole URL when there is no slash.
	 */
	private String getfileName(String url) {  
        int splitIndex = url.lastIndexOf("/");  
        return url.substring(splitIndex + 1);  
    }  

}
