/*
 * Binds a list of answer records to list rows showing the author avatar, name, text, date, group
 * label and photo grid. Tapping a photo opens the image viewer, and tapping the avatar opens a
 * hospital or expert page depending on comefrom. A report link appears only when a DialogReport
 * was supplied; it reports the answer's pid under the stored id with type "comment". Unlike the
 * expert adapter, it sends no network requests and never changes the items.
 */
package com.telbetro.yinongbao.adapter.knowledge;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.CheckImageActivity;
import com.telbetro.yinongbao.activity.expert.page.ExperDetailActivity;
import com.telbetro.yinongbao.activity.hospital.HospitalDetailActivity;
import com.telbetro.yinongbao.adapter.GVPhotoAdapter;
import com.telbetro.yinongbao.cache.ImageLoader;
import com.telbetro.yinongbao.dialog.DialogReport;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.helper.LoginCheck;
import com.telbetro.yinongbao.unit.knowledge.KnowledgeAnswersUnit;
import com.telbetro.yinongbao.view.MyGridView;

import java.util.ArrayList;
import java.util.List;

public class KnowledgeDetailNormalAdapter extends BaseAdapter{
	/**
	 * Held by reference, so setList and clearList also change the caller's list.
	 */
	private List<KnowledgeAnswersUnit> list;
	private LayoutInflater inflater;
	private Context context;
	private ImageLoader mImageLoader;
	private ImageLoader mImageLoader2;
	private int width;
    /**
     * Passed to the report dialog as the target id together with each answer's pid.
     */
    private String id;
    private DialogReport dialogReport;


	public KnowledgeDetailNormalAdapter(Context context,
			List<KnowledgeAnswersUnit> list,int width, String id, DialogReport dialogReport) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.mImageLoader = new ImageLoader(context);
		this.mImageLoader2 = new ImageLoader(context);
		this.mImageLoader2.setIS_BIG(false);
		this.list = list;
		this.width = width;
        this.id = id;
        this.dialogReport = dialogReport;
	}
	
	/**
	 * Appends rather than replaces; call clearList first to replace the contents.
	 */
	public void setList(List<KnowledgeAnswersUnit> list){
		this.list.addAll(list);
	}
	
	public void clearList(){
		this.list.clear();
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

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is ignored, so listeners capture
		// only this row's pos.
		View v = inflater.inflate(R.layout.adapter_knowledge_detail_normal, null);
		ImageView itemImage = (ImageView) v.findViewById(R.id.iv_photo);
		TextView tv_Name = (TextView) v.findViewById(R.id.tv_name);
		TextView tvContent = (TextView) v.findViewById(R.id.tv_content);
		TextView tvDate = (TextView) v.findViewById(R.id.tv_date);
		TextView tvRank = (TextView) v.findViewById(R.id.tv_level);
		MyGridView gridView = (MyGridView) v.findViewById(R.id.gridview);
		// Thumbnails use width/4 and the avatar width/8; for example, width 720 gives 180 and 90.
		gridView.setAdapter(new GVPhotoAdapter(context, list.get(pos).getUrls(), width/4, mImageLoader2));
		itemImage.setLayoutParams(new RelativeLayout.LayoutParams((width/8),(width/8)));
		// The avatar loader is set up again on every getView call with the same round size and
		// flags.
		mImageLoader.setIS_ROUND(true, width/8, true);
		mImageLoader.setIS_BIG(false);
		mImageLoader.DisplayImage(list.get(pos).getAvatar(), itemImage, false);
		tv_Name.setText(list.get(pos).getName());
		tvContent.setText(list.get(pos).getContent());
		tvDate.setText(list.get(pos).getAddtime());

		// comefrom "2" hides the group label, and the avatar tap uses the same test to pick the
		// hospital page.
		if("2".equals(list.get(pos).getComefrom())){
			tvRank.setVisibility(View.INVISIBLE);
		}
		else{
			tvRank.setVisibility(View.VISIBLE);
			tvRank.setText(list.get(pos).getGroupname());
		}

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle b = new Bundle();
				b.putInt("type", 2);
				b.putInt("curPosition", position);
				// The cast needs getUrls to return an ArrayList, and the next line needs context
				// to be an Activity.
				b.putStringArrayList("image", (ArrayList<String>) list.get(pos).getUrls());
				new IntentToOther((Activity)context, CheckImageActivity.class, b);
			}
		});

		itemImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if("2".equals(list.get(pos).getComefrom())){
					Bundle b=new Bundle();
					b.putString("mid",list.get(pos).getMid());
					new IntentToOther(context, HospitalDetailActivity.class,b);
				}else{
					//跳到专家/医院界面
					Bundle b=new Bundle();
					b.putString("id", list.get(pos).getAuthorid());
					new IntentToOther(context, ExperDetailActivity.class,b);
				}

			}
		});

		TextView tv_report = (TextView) v.findViewById(R.id.tv_report);
		// A null dialogReport hides the report link and attaches no listener, so the click handler
		// never reaches a null dialog.
		if (dialogReport == null)
			tv_report.setVisibility(View.GONE);
		else {
			tv_report.setVisibility(View.VISIBLE);
			tv_report.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The report dialog opens only for a logged-in user.
					if(LoginCheck.isLogin(context)){
						dialogReport.showDialog(id, "comment", list.get(pos).getPid());
					}
				}
			});
		}
		
		return v;
	}

}
