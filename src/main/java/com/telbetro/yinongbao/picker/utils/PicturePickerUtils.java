/*
 * Reads the chosen image Uris out of the result Intent sent back by the picker's done button.
 */
package com.telbetro.yinongbao.picker.utils;

import android.content.Intent;
import android.net.Uri;

import com.telbetro.yinongbao.picker.Picker;

import java.util.List;

public class PicturePickerUtils {

    /**
     * 取出选图界面返回的图片 Uri（MediaStore 的 content Uri）。
     */
    public static List<Uri> obtainResult(Intent data) {
        // Returns null when the result extra is absent.
        return data.getParcelableArrayListExtra(Picker.EXTRA_RESULT);
    }
}
