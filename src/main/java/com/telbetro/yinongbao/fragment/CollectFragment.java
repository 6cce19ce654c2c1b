/*
 * Shows the collections menu and opens one activity for each of its ten entries. The hosting
 * activity, kept from attach to detach, is the context used to start them. Each entry's click
 * reaches onClick, which chooses the target by view id and passes no extras.
 */
package com.telbetro.yinongbao.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.activity.collect.FocuseCropsActivity;
import com.telbetro.yinongbao.activity.collect.MyCollectBusinessActivity;
import com.telbetro.yinongbao.activity.collect.MyCollectCropActivity;
import com.telbetro.yinongbao.activity.collect.MyCollectExpertActivity;
import com.telbetro.yinongbao.activity.collect.MyCollectHospitalActivity;
import com.telbetro.yinongbao.activity.collect.MyCollectKnowledgeActivity;
import com.telbetro.yinongbao.activity.collect.MyCollectMessageActivity;
import com.telbetro.yinongbao.activity.collect.MyCollectPictureActivity;
import com.telbetro.yinongbao.activity.collect.MyCollectProductActivity;
import com.telbetro.yinongbao.activity.collect.MyCollectVideoActivity;
import com.telbetro.yinongbao.helper.IntentToOther;

/**
 * 收藏：各类收藏列表和关注作物的入口
 */
public class CollectFragment extends Fragment implements View.OnClickListener {

	/**
	 * Set in onAttach and cleared in onDetach, so the fragment keeps no reference to the activity
	 * after it leaves.
	 */
	private Activity context;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		context = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_collect_x, container, false);
		// All ten entries share this fragment as listener, and onClick tells them apart by id.
		view.findViewById(R.id.tv_collect_knowledge).setOnClickListener(this);
		view.findViewById(R.id.tv_collect_expert).setOnClickListener(this);
		view.findViewById(R.id.tv_collect_hospital).setOnClickListener(this);
		view.findViewById(R.id.tv_collect_message).setOnClickListener(this);
		view.findViewById(R.id.tv_collect_video).setOnClickListener(this);
		view.findViewById(R.id.tv_collect_picture).setOnClickListener(this);
		view.findViewById(R.id.tv_collect_business).setOnClickListener(this);
		view.findViewById(R.id.tv_collect_product).setOnClickListener(this);
		view.findViewById(R.id.tv_collect_crop).setOnClickListener(this);
		view.findViewById(R.id.tv_collect_focuse).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Ids not listed here do nothing; every case passes a null bundle, so no activity gets
		// extras.
		switch (v.getId()) {
		// Knowledge entries open their own collection list.
		case R.id.tv_collect_knowledge:
			new IntentToOther(context, MyCollectKnowledgeActivity.class, null);
			break;
		case R.id.tv_collect_expert:
			new IntentToOther(context, MyCollectExpertActivity.class, null);
			break;
		case R.id.tv_collect_hospital:
			new IntentToOther(context, MyCollectHospitalActivity.class, null);
			break;
		case R.id.tv_collect_message:
			new IntentToOther(context, MyCollectMessageActivity.class, null);
			break;
		// Video and picture collections are separate screens.
		case R.id.tv_collect_video:
			new IntentToOther(context, MyCollectVideoActivity.class, null);
			break;
		case R.id.tv_collect_picture:
			new IntentToOther(context, MyCollectPictureActivity.class, null);
			break;
		case R.id.tv_collect_business:
			new IntentToOther(context, MyCollectBusinessActivity.class, null);
			break;
		case R.id.tv_collect_product:
			new IntentToOther(context, MyCollectProductActivity.class, null);
			break;
		// The crop collection list is distinct from the followed-crops screen below.
		case R.id.tv_collect_crop:
			new IntentToOther(context, MyCollectCropActivity.class, null);
			break;
		// The last entry opens the followed-crops screen rather than a collection list.
		case R.id.tv_collect_focuse:
			new IntentToOther(context, FocuseCropsActivity.class, null);
			break;
		}
	}
}
