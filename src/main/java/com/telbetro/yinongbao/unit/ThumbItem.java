/*
 * Contract exposing a readable and writable string id, thumb and title.
 */
package com.telbetro.yinongbao.unit;

/**
 * 图文网格列表（TypeListActivity）的一项：id、图、标题
 */
public interface ThumbItem {
	String getId();

	void setId(String id);

	String getThumb();

	void setThumb(String thumb);

	String getTitle();

	void setTitle(String title);
}
