/*
 * Fluent builder that collects picker options and launches PickerActivity for a result. Each
 * setter returns the same instance, and forResult copies the count, the camera flag, the thumbnail
 * engine and the preselected Uris into the intent under the EXTRA_ keys. The defaults are one
 * image, no camera cell and a new GlideEngine.
 */
package com.telbetro.yinongbao.picker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.telbetro.yinongbao.picker.engine.GlideEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择图片：Picker.from(activity).count(n).enableCamera(b).setEngine(e).resume(list).forResult(code)
 * 打开 PickerActivity，结果用 PicturePickerUtils.obtainResult(data) 取出。
 */
public class Picker {

    /**
     * Keys shared with PickerActivity in this package; only EXTRA_RESULT is public, for reading
     * the result.
     */
    static final String EXTRA_COUNT = "picker_count";
    static final String EXTRA_CAMERA = "picker_camera";
    static final String EXTRA_ENGINE = "picker_engine";
    static final String EXTRA_SELECTED = "picker_selected";
    public static final String EXTRA_RESULT = "picker_result";

    private Activity activity;
    private int count = 1;
    private boolean camera = false;
    private GlideEngine engine = new GlideEngine();
    private ArrayList<Uri> selected = new ArrayList<Uri>();

    private Picker(Activity activity) {
        this.activity = activity;
    }

    public static Picker from(Activity activity) {
        return new Picker(activity);
    }

    /** 最多选几张 */
    public Picker count(int count) {
        this.count = count;
        return this;
    }

    /** 第一格是否为拍照 */
    public Picker enableCamera(boolean camera) {
        this.camera = camera;
        return this;
    }

    /** 显示缩略图所用的加载方式 */
    public Picker setEngine(GlideEngine engine) {
        this.engine = engine;
        return this;
    }

    /** 已选的图片，打开时为选中状态 */
    public Picker resume(List<Uri> list) {
        // Replaces any earlier selection; null leaves it empty.
        selected.clear();
        if (list != null) {
            selected.addAll(list);
        }
        return this;
    }

    public void forResult(int requestCode) {
        Intent intent = new Intent(activity, PickerActivity.class);
        intent.putExtra(EXTRA_COUNT, count);
        intent.putExtra(EXTRA_CAMERA, camera);
        // The engine is passed as an intent extra, so GlideEngine has to be Parcelable or
        // Serializable for this call to compile.
        intent.putExtra(EXTRA_ENGINE, engine);
        intent.putParcelableArrayListExtra(EXTRA_SELECTED, selected);
        activity.startActivityForResult(intent, requestCode);
    }
}
