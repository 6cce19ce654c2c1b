package com.telbetro.yinongbao.activity.video;

import android.os.Bundle;
import android.view.View;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.TypeListActivity;
import com.telbetro.yinongbao.activity.search.SearchActivity;
import com.telbetro.yinongbao.helper.IntentToOther;
import com.telbetro.yinongbao.unit.video.VideoRelation;

/**
 * 农技视频列表：type 0 为某个分类（id），type 1 为搜索结果（search）
 */
public class VideoTypeActivity extends TypeListActivity<VideoRelation> {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 分类列表可以搜索视频
		if (getIntent().getExtras().getInt("type") == 0) {
			View img_search = findViewById(R.id.img_search);
			img_search.setVisibility(View.VISIBLE);
			img_search.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putInt("type", SearchActivity.FROM_VIDEO);
					new IntentToOther(VideoTypeActivity.this, SearchActivity.class, bundle);
				}
			});
		}
	}

	@Override
	protected String getListPath() {
		return "Video/get_video_list";
	}

	@Override
	protected VideoRelation newItem() {
		return new VideoRelation();
	}

	@Override
	protected Class<?> getDetailClass() {
		return VideoDesActivity.class;
	}
}
