/*
 * Runs the picture picker end to end under Robolectric, against a small in-memory image library
 * registered in place of the system media provider. The host activity starts the picker with
 * Picker.from(...).forResult(code); open() turns the recorded intent into a live PickerActivity,
 * the test clicks grid cells and the done button, and done() decodes the chosen URIs through
 * PicturePickerUtils.obtainResult. PhotoUtils.getPath is checked against the same library. A
 * second round turns on the camera cell and expects a captured photo to be inserted into the
 * library and selected.
 */
package com.telbetro.yinongbao.picker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.telbetro.yinongbao.TestProcess;
import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.picker.utils.PhotoUtils;
import com.telbetro.yinongbao.picker.utils.PicturePickerUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {
	/**
	 * Serves both as the "all images" query URI and as the base of single-image URIs built by
	 * img().
	 */
	static final Uri MEDIA = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	/** 测试用的图库：每行 _id、_data */
	public static class Media extends ContentProvider {
		/**
		 * Row i has _id i+1, so img(1) to img(3) map to a.jpg, b.jpg and c.jpg; insert() appends
		 * here, so the library grows within one provider instance.
		 */
		final List<String> paths = new ArrayList<String>(Arrays.asList("/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.jpg", "/sdcard/DCIM/c.jpg"));

		public boolean onCreate() { return true; }

		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(cols);
			for (int i = 0; i < paths.size(); i++) {
				String id = "" + (i + 1);
				// Any URI other than MEDIA is read as a single-image URI and keeps only the row
				// whose id equals its last segment, so img(9) yields an empty cursor.
				if (!uri.equals(MEDIA) && !id.equals(uri.getLastPathSegment())) continue;
				Object[] row = new Object[cols.length];
				for (int j = 0; j < cols.length; j++)
					row[j] = cols[j].equals("_id") ? id : cols[j].equals("_data") ? paths.get(i) : null;
				c.addRow(row);
			}
			return c;
		}

		public Uri insert(Uri uri, ContentValues v) {
			paths.add(v.getAsString("_data"));
			// The new id is the list size after adding, so the first inserted photo gets id 4,
			// which is why the camera round expects img(4).
			return ContentUris.withAppendedId(MEDIA, paths.size());
		}

		public String getType(Uri uri) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private static Uri img(int id) {
		return Uri.withAppendedPath(MEDIA, "" + id);
	}

	/**
	 * Checks the request code of the host's next started-for-result intent, then builds the picker
	 * from that intent so it sees the extras Picker put there; setup() carries it through create,
	 * start and resume.
	 */
	private static PickerActivity open(Activity host, int code) {
		ShadowActivity.IntentForResult r = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(code, r.requestCode);
		return Robolectric.buildActivity(PickerActivity.class, r.intent).setup().get();
	}

	/**
	 * The done button must finish the picker with RESULT_OK before its result intent is decoded.
	 */
	private static List<Uri> done(PickerActivity p) {
		p.findViewById(R.id.btn_picker_done).performClick();
		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		return PicturePickerUtils.obtainResult(shadowOf(p).getResultIntent());
	}

	@Before
	public void setUp() throws Exception {
		TestProcess.freshProcess();
	}

	@Test
	public void selectionComesBackThroughObtainResult() throws Exception {
		// MediaStore URIs use the authority "media", so this routes MEDIA queries and inserts to
		// the Media class above.
		Robolectric.setupContentProvider(Media.class, "media");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();

		// With a limit of 2 and img(3) preselected, clicking cell 0 makes two picks, cell 1 is
		// refused with the $max$ toast, cell 2 unselects c.jpg and cell 1 then succeeds, leaving
		// img(1) and img(2).
		Picker.from(host).count(2).resume(Arrays.asList(img(3))).forResult(7);
		PickerActivity p = open(host, 7);
		GridView gv = (GridView) p.findViewById(R.id.gv_picker);
		assertEquals(3, gv.getAdapter().getCount());
		gv.performItemClick(null, 0, 0);
		gv.performItemClick(null, 1, 1);
		assertEquals(p.getString(R.string.dlg_picker_max).replace("$max$", "2"), ShadowToast.getTextOfLatestToast());
		gv.performItemClick(null, 2, 2);
		gv.performItemClick(null, 1, 1);
		assertEquals(Arrays.asList(img(1), img(2)), done(p));
		// A known id resolves through _data, an unknown one gives null, and a file URI gives its
		// own path.
		assertEquals("/sdcard/DCIM/b.jpg", PhotoUtils.getPath(p, img(2)));
		assertNull(PhotoUtils.getPath(p, img(9)));
		assertEquals("/sdcard/x.jpg", PhotoUtils.getPath(p, Uri.parse("file:///sdcard/x.jpg")));

		// 开启拍照：第一格拍照，其余格后移一位；拍到的照片登记到图库并选中
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Picker.from(host).count(9).enableCamera(true).forResult(8);
		p = open(host, 8);
		gv = (GridView) p.findViewById(R.id.gv_picker);
		// Four cells means one camera cell ahead of the three images, so cell 1 here is a.jpg and
		// cell 0 opens the camera.
		assertEquals(4, gv.getAdapter().getCount());
		gv.performItemClick(null, 1, 1);
		gv.performItemClick(null, 0, 0);
		Intent capture = shadowOf(p).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.telbetro.yinongbao.fileprovider", out.getAuthority());
		// 相机应用写入 out 所指的文件
		OutputStream os = new FileOutputStream(new File(p.getFilesDir(), out.getLastPathSegment()));
		os.write(new byte[]{1, 2, 3});
		os.close();
		// The result carries no data intent, so the picker must take the photo from the file it
		// named; it then inserts it (id 4), the grid grows to five cells and the photo joins a.jpg
		// in the result.
		shadowOf(p).receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals(5, gv.getAdapter().getCount());
		List<Uri> res = done(p);
		assertEquals(Arrays.asList(img(1), img(4)), res);
		assertTrue(PhotoUtils.getPath(p, res.get(1)).endsWith(".jpg"));
	}
}
