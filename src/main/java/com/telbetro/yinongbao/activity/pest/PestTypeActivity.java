package com.telbetro.yinongbao.activity.pest;

import com.telbetro.yinongbao.activity.TypeListActivity;
import com.telbetro.yinongbao.unit.pest.PestUnit;

/**
 * 病虫害图库列表：type 0 为某个分类（id），type 1 为搜索结果（search）
 */
public class PestTypeActivity extends TypeListActivity<PestUnit> {

	@Override
	protected String getListPath() {
		return "Gallery/get_gallery_list";
	}

	@Override
	protected PestUnit newItem() {
		return new PestUnit();
	}

	@Override
	protected Class<?> getDetailClass() {
		return PestDetailActivity.class;
	}
}
