package com.telbetro.yinongbao.activity;

/**
 * 天气详情网页：与 WebActivity 相同，打开 "url"，标题为 "name"
 */
public class WeatherWebActivity extends WebActivity {
}
