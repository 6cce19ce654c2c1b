package com.telbetro.yinongbao.activity;

/**
 * 商城网页：与 WebActivity 相同，打开 "url"，标题为 "name"
 */
public class WebShopActivity extends WebActivity {
}
