/*
 * Clears a row and fills it with one square icon per HospitalType, loading each logo through the
 * given ImageLoader.
 */
package com.telbetro.yinongbao.helper.hospital;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telbetro.yinongbao.cache.ImageLoader;

import java.util.List;

/**
 * 医院科室图标：每个科室一个小图标，排在 LinearLayout 里
 */
public class HospitalTypeHelper {

    public static void setType(LinearLayout lin, List<HospitalType> types, ImageLoader loader, Context context) {
        lin.removeAllViews();
        // A null list leaves the row empty.
        if (types == null)
            return;
        // Icons are 20 dp converted to pixels, for example 60 pixels at density 3.0, with a right
        // margin of a quarter of that (15 pixels); the name becomes the accessibility description.
        int size = (int) (20 * context.getResources().getDisplayMetrics().density);
        for (HospitalType type : types) {
            ImageView img = new ImageView(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.rightMargin = size / 4;
            img.setLayoutParams(lp);
            img.setContentDescription(type.getName());
            loader.DisplayImage(type.getLogo(), img, false);
            lin.addView(img);
        }
    }
}
