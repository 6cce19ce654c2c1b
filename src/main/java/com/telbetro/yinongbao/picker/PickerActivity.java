/*
 * Shows the device's MediaStore images in a grid, newest first, and lets the user toggle up to a
 * limit of them, with an optional camera cell in front that adds a new photo; the chosen content
 * Uris are returned to the caller. onCreate reads the limit, the camera flag, the thumbnail engine
 * and any preselected Uris from the launching Intent, then loadImages fills two index-aligned
 * lists that the inner adapter draws from. Each tap changes the shared selected list and calls
 * refresh, which rewrites the done label and redraws the grid. A camera shot goes through a
 * permission request, the camera app, MediaStore insertion and a reload, and the photo file path
 * is kept in saved state across recreation.
 */
package com.telbetro.yinongbao.picker;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.comFunction;
import com.telbetro.yinongbao.picker.engine.GlideEngine;
import com.telbetro.yinongbao.picker.utils.PhotoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 选图界面：列出 MediaStore 中的图片（新的在前），可多选到 count 张；开启拍照时第一格为拍照。
 * “完成”返回所选图片的 Uri 列表（Picker.EXTRA_RESULT）。
 */
public class PickerActivity extends Activity {

    /**
     * Request codes that route onActivityResult and onRequestPermissionsResult back into the
     * camera flow.
     */
    private static final int CODE_CAMERA = 201;
    private static final int CODE_CAMERA_PERMISSION = 202;

    /**
     * Upper bound on the selection size; it is 1 when the caller passes no count.
     */
    private int count;
    private boolean camera;
    private GlideEngine engine;
    /**
     * Chosen Uris in tap order; it starts from the caller's preselection, and the done button
     * returns it as it stands.
     */
    private ArrayList<Uri> selected;

    /**
     * Image content Uris and their file paths; loadImages fills both together, so index i in one
     * list matches index i in the other.
     */
    private List<Uri> uris = new ArrayList<Uri>();
    private List<String> paths = new ArrayList<String>();
    /**
     * Target file of the current camera shot; kept in saved state because the activity can be
     * recreated while the camera app is in front.
     */
    private File photoFile;

    private Button btn_done;
    private PickerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DarkHelper.setDark(this);
        setContentView(R.layout.activity_picker);
        // The pending photo path is restored before anything else, so onActivityResult can still
        // find the file after recreation.
        if (savedInstanceState != null && savedInstanceState.getString("photo_file") != null) {
            photoFile = new File(savedInstanceState.getString("photo_file"));
        }
        Intent intent = getIntent();
        count = intent.getIntExtra(Picker.EXTRA_COUNT, 1);
        camera = intent.getBooleanExtra(Picker.EXTRA_CAMERA, false);
        // The engine arrives serialized through the Intent; a fresh one is used when the caller
        // sent none.
        engine = (GlideEngine) intent.getSerializableExtra(Picker.EXTRA_ENGINE);
        if (engine == null) {
            engine = new GlideEngine();
        }
        selected = intent.getParcelableArrayListExtra(Picker.EXTRA_SELECTED);
        if (selected == null) {
            selected = new ArrayList<Uri>();
        }

        findViewById(R.id.tv_picker_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the result at RESULT_CANCELED, so the caller
                // gets no Uris.
                finish();
            }
        });
        btn_done = (Button) findViewById(R.id.btn_picker_done);
        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // The list is returned even when empty, so with nothing chosen the caller gets an
                // empty list under RESULT_OK.
                data.putParcelableArrayListExtra(Picker.EXTRA_RESULT, selected);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        GridView gridView = (GridView) findViewById(R.id.gv_picker);
        // Cell height is a quarter of the screen width; for example, a width of 1080 px gives 270
        // px cells.
        adapter = new PickerAdapter(getResources().getDisplayMetrics().widthPixels / 4);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With the camera on, position 0 is the camera cell and image positions shift by
                // one, so position 3 reads uris index 2.
                if (camera && position == 0) {
                    openCamera();
                    return;
                }
                Uri uri = uris.get(camera ? position - 1 : position);
                // Tapping a selected image always deselects it, even at the limit; a new pick past
                // count only shows the max toast, for example a fourth pick when count is 3.
                if (selected.contains(uri)) {
                    selected.remove(uri);
                } else if (selected.size() >= count) {
                    comFunction.toastMsg(getString(R.string.dlg_picker_max).replace("$max$", "" + count), PickerActivity.this);
                } else {
                    selected.add(uri);
                }
                refresh();
            }
        });
        loadImages();
    }

    /**
     * Rebuilds both lists from scratch on every call, newest DATE_ADDED first; a query failure is
     * logged and keeps only the rows read before it, and the empty hint and the grid are updated
     * after that.
     */
    private void loadImages() {
        uris.clear();
        paths.clear();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA},
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                // The Uri is the row's _ID appended to the images table Uri, so selected.contains
                // can match it against preselected Uris of the same form; the DATA path is what
                // the thumbnail engine loads.
                uris.add(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(0)));
                paths.add(cursor.getString(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        findViewById(R.id.tv_picker_empty).setVisibility(uris.isEmpty() ? View.VISIBLE : View.GONE);
        refresh();
    }

    /**
     * Fills the $count$ and $max$ placeholders of the done label, for example 2 and 9 when two of
     * nine are chosen, then redraws every cell so the check marks follow selected.
     */
    private void refresh() {
        btn_done.setText(getString(R.string.dlg_picker_done)
                .replace("$count$", "" + selected.size()).replace("$max$", "" + count));
        adapter.notifyDataSetChanged();
    }

    /**
     * Requests CAMERA and returns when it is not held; onRequestPermissionsResult calls this
     * method again once the permission is granted.
     */
    private void openCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CODE_CAMERA_PERMISSION);
            return;
        }
        // 存在 files 目录：file_paths.xml 的 files-path 覆盖它
        photoFile = new File(getFilesDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        // The camera app gets a FileProvider content Uri under this authority instead of the raw
        // file, and takePicture grants it write access.
        Uri uri = FileProvider.getUriForFile(this, "com.telbetro.yinongbao.fileprovider", photoFile);
        PhotoUtils.takePicture(this, uri, CODE_CAMERA);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the path is saved; with no pending photo nothing is written, and onCreate leaves
        // the field null.
        if (photoFile != null) {
            outState.putString("photo_file", photoFile.getAbsolutePath());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial, or an empty result array from an interrupted request, does nothing.
        if (requestCode == CODE_CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled shots are ignored, and so is a missing file, which covers a camera app that
        // returns OK without writing.
        if (requestCode == CODE_CAMERA && resultCode == RESULT_OK && photoFile != null && photoFile.exists()) {
            // 照片登记到 MediaStore，返回的 Uri 与列表中的图片同类
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, photoFile.getAbsolutePath());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // DATE_ADDED is in seconds, which puts the new photo first in loadImages' descending
            // order.
            values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // The new photo is selected automatically only while below the limit; at the limit it
            // just shows up unchecked.
            if (uri != null && selected.size() < count) {
                selected.add(uri);
            }
            // The reload brings the inserted row into uris and paths so the grid shows it.
            loadImages();
        }
    }

    /**
     * Grid adapter over uris and paths; size is the fixed cell height passed in from onCreate.
     */
    private class PickerAdapter extends BaseAdapter {

        private int size;

        PickerAdapter(int size) {
            this.size = size;
        }

        @Override
        public int getCount() {
            // One extra cell for the camera when it is enabled.
            return uris.size() + (camera ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            // Items and ids are plain positions; the click listener maps positions to uris itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views keep their height, and only their content is reset below.
            if (convertView == null) {
                convertView = LayoutInflater.from(PickerActivity.this).inflate(R.layout.item_picker, parent, false);
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
            }
            ImageView img = (ImageView) convertView.findViewById(R.id.img_picker);
            ImageView check = (ImageView) convertView.findViewById(R.id.img_picker_check);
            View tv_camera = convertView.findViewById(R.id.tv_picker_camera);
            // The camera cell clears the image and hides the check because a recycled view may
            // still hold another position's photo.
            if (camera && position == 0) {
                tv_camera.setVisibility(View.VISIBLE);
                check.setVisibility(View.GONE);
                img.setImageDrawable(null);
                return convertView;
            }
            int index = camera ? position - 1 : position;
            // Visibility is reset both ways here for the same recycling reason.
            tv_camera.setVisibility(View.GONE);
            check.setVisibility(View.VISIBLE);
            check.setSelected(selected.contains(uris.get(index)));
            engine.displayImage(paths.get(index), img);
            return convertView;
        }
    }
}
