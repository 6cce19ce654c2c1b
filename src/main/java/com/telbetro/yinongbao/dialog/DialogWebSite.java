/*
 * Lets the user pick one of five text sizes for a given WebView and remembers the choice. Five
 * image buttons map by index 0 to 4 onto WebSettings sizes from SMALLEST to LARGEST, and the
 * button of the current size is disabled. Each change is applied to the WebView's settings at once
 * and saved under the "size" preference key.
 */
package com.telbetro.yinongbao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.helper.SPreferences;

import java.util.ArrayList;
import java.util.List;

public class DialogWebSite extends Dialog {

    private List<ImageView> img_list;

    private WebSettings settings;

    /**
     * Index of the current size, 0 to 4, which is also the index of the disabled button.
     */
    int fontSize = 2;

    private SPreferences iSPreferences;

    public DialogWebSite(Context context, int themeResId, WebView webView) {
        super(context, themeResId);
        setContentView(R.layout.dialog_web_site);
        settings = webView.getSettings();
        iSPreferences = new SPreferences(context);
        init();
    }

    private void init() {
        img_list = new ArrayList<>();
        img_list.add((ImageView) findViewById(R.id.img_web_site_01));
        img_list.add((ImageView) findViewById(R.id.img_web_site_02));
        img_list.add((ImageView) findViewById(R.id.img_web_site_03));
        img_list.add((ImageView) findViewById(R.id.img_web_site_04));
        img_list.add((ImageView) findViewById(R.id.img_web_site_05));
        // The saved value defaults to "2", which is NORMAL, when nothing is stored; it must be a
        // digit from 0 to 4 to index img_list.
        fontSize = Integer.parseInt(iSPreferences.getSp().getString("size", "2"));
        img_list.get(fontSize).setEnabled(false);
        // Applies the stored size on open so the view matches the disabled button, writing the
        // same value back.
        setWebsite();
        for (int i = 0; i < img_list.size(); i++) {
            final int index = i;
            img_list.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-enables the old button before disabling the new one: from size 2, tapping
                    // index 4 enables button 2, disables button 4, sets LARGEST and saves "4".
                    img_list.get(fontSize).setEnabled(true);
                    img_list.get(index).setEnabled(false);
                    fontSize = index;
                    setWebsite();
                }
            });
        }
    }

    private void setWebsite() {
        switch (fontSize) {
            case 0:
                settings.setTextSize(WebSettings.TextSize.SMALLEST);
                break;
            case 1:
                settings.setTextSize(WebSettings.TextSize.SMALLER);
                break;
            case 2:
                settings.setTextSize(WebSettings.TextSize.NORMAL);
                break;
            case 3:
                settings.setTextSize(WebSettings.TextSize.LARGER);
                break;
            case 4:
                settings.setTextSize(WebSettings.TextSize.LARGEST);
                break;
        }
        // Saved as a string because init reads it back as a string and parses it.
        iSPreferences.updateSp("size", "" + fontSize);
    }

}
