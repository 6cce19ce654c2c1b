/*
 * Opens the screen that matches a banner or notice item's module string. The item's mid and title
 * are packed into a Bundle under the keys that screen is given. Both constructors apply the same
 * mapping, one launching from an Activity and one from a plain Context. An unknown or null module
 * opens nothing, because every branch compares the literal against the value.
 */
package com.telbetro.yinongbao.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.telbetro.yinongbao.activity.WebActivity;
import com.telbetro.yinongbao.activity.WebShopActivity;
import com.telbetro.yinongbao.activity.business.ExhibitionCompanyActivity;
import com.telbetro.yinongbao.activity.hospital.HospitalDetailActivity;
import com.telbetro.yinongbao.activity.meeting.MeetingActivity;
import com.telbetro.yinongbao.activity.message.MessageDetailActivity;
import com.telbetro.yinongbao.unit.HomeBusi;

/**
 * 页面轮播图、 公告 具体跳转事件
 */
public class IntentToOtherAD {

    /**
     * All the work happens in the constructor; the created object holds no state.
     */
    public IntentToOtherAD(Activity act, HomeBusi item) {
        Bundle bundle = new Bundle();
        if("mall".equals(item.getModule())){
            //商城链接
            bundle.putString("url", item.getMid());
            bundle.putString("name", item.getTitle());
            // mall and webview both pass mid as the url and the title as name. They differ only in
            // the screen opened.
            new IntentToOther(act, WebShopActivity.class, bundle);
        }else if("webview".equals(item.getModule())){
            //链接
            bundle.putString("url", item.getMid());
            bundle.putString("name", item.getTitle());
            new IntentToOther(act, WebActivity.class, bundle);
        }else if("mp".equals(item.getModule())){
            //查询详情
            bundle.putString("mid", item.getMid());
            bundle.putString("name", item.getTitle());
            // mp passes mid under the key mid rather than id, with the title as name.
            new IntentToOther(act, HospitalDetailActivity.class, bundle);
        }else if("com".equals(item.getModule())){
            //查询详情
            bundle.putString("id", item.getMid());
            // com passes the title under company instead of name.
            bundle.putString("company", item.getTitle());
            new IntentToOther(act, ExhibitionCompanyActivity.class, bundle);
        }else if("news".equals(item.getModule())){
            //查询详情
            bundle.putString("id", item.getMid());
            // news also forwards the module itself, as BusiTechnologyFragment does when opening
            // the same detail screen.
            bundle.putString("module", item.getModule());
            new IntentToOther(act, MessageDetailActivity.class, bundle);
        }else if("meeting".equals(item.getModule())){
            //查询详情
            bundle.putString("id", item.getMid());
            // meeting sends only the id.
            new IntentToOther(act, MeetingActivity.class, bundle);
        }
    }

    /**
     * Same mapping as the Activity constructor, launched through IntentToOther's Context overload.
     */
    public IntentToOtherAD(Context context, HomeBusi item) {
        Bundle bundle = new Bundle();
        if("mall".equals(item.getModule())){
            //商城链接
            bundle.putString("url", item.getMid());
            bundle.putString("name", item.getTitle());
            // Each branch below repeats the Activity version's keys, so a change to one mapping
            // must be made in both constructors.
            new IntentToOther(context, WebShopActivity.class, bundle);
        }else if("webview".equals(item.getModule())){
            //链接
            bundle.putString("url", item.getMid());
            bundle.putString("name", item.getTitle());
            new IntentToOther(context, WebActivity.class, bundle);
        }else if("mp".equals(item.getModule())){
            //查询详情
            bundle.putString("mid", item.getMid());
            bundle.putString("name", item.getTitle());
            new IntentToOther(context, HospitalDetailActivity.class, bundle);
        }else if("com".equals(item.getModule())){
            //查询详情
            bundle.putString("id", item.getMid());
            bundle.putString("company", item.getTitle());
            new IntentToOther(context, ExhibitionCompanyActivity.class, bundle);
        }else if("news".equals(item.getModule())){
            //查询详情
            bundle.putString("id", item.getMid());
            bundle.putString("module", item.getModule());
            new IntentToOther(context, MessageDetailActivity.class, bundle);
        }else if("meeting".equals(item.getModule())){
            //查询详情
            bundle.putString("id", item.getMid());
            new IntentToOther(context, MeetingActivity.class, bundle);
        }
    }
}
