/*
 * Scans a QR code from the camera preview and returns its text. onResume opens the camera, and the
 * preview starts once both the camera and the surface exist, in whichever order they arrive.
 * Frames are requested one at a time with a one-shot callback. Each frame goes to a DecodeTask
 * that runs the zxing QRCodeReader off the main thread. On success, the text goes back under
 * "QR_CODE" with RESULT_OK and the activity finishes. On failure, the next frame is requested.
 * onPause releases the camera and nulls it, which also stops the retry loop.
 */
package com.telbetro.yinongbao.zbar;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.telbetro.yinongbao.R;
import com.telbetro.yinongbao.helper.DarkHelper;
import com.telbetro.yinongbao.helper.comFunction;
import com.umeng.analytics.MobclickAgent;

/**
 * 扫描二维码：相机预览帧交给 zxing 识别，结果以 "QR_CODE" 返回
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * Tracks the surface, because surfaceCreated may come before or after onResume opens the
	 * camera.
	 */
	private boolean hasSurface = false;
	/**
	 * Non-null while a frame is being decoded, so at most one decode runs at a time.
	 */
	private DecodeTask decodeTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DarkHelper.setDark(this);
		setContentView(R.layout.activity_capture_x);
		((TextView) findViewById(R.id.tv_header_title)).setText(getString(R.string.capture_x_title));
		findViewById(R.id.rl_header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surface_capture);
		holder = surfaceView.getHolder();
		holder.addCallback(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		try {
			camera = Camera.open();
			// Rotates only the on-screen preview for portrait. The frame bytes passed to
			// onPreviewFrame stay in sensor orientation.
			camera.setDisplayOrientation(90);
			if (hasSurface) {
				startPreview();
			}
			// A one-shot callback delivers a single frame. The next one is requested in
			// onPostExecute after a failed decode.
			camera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			comFunction.toastMsg(getString(R.string.capture_x_camera_error), this);
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if (camera != null) {
			// Nulling camera afterwards lets a decode that ends after the pause skip asking a
			// released camera for frames.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startPreview() {
		try {
			// The display must be set before startPreview. A failure is only printed and leaves
			// the preview blank.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		// Covers a surface that arrives after onResume has already opened the camera.
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames that arrive while a decode runs are ignored.
		if (decodeTask == null && data != null) {
			// The preview size says how to read the frame's YUV bytes.
			Camera.Size size = camera.getParameters().getPreviewSize();
			decodeTask = new DecodeTask(data, size.width, size.height);
			decodeTask.execute();
		}
	}

	/**
	 * 识别一帧，失败时再取下一帧
	 */
	private class DecodeTask extends AsyncTask<Void, Void, String> {
		private byte[] data;
		private int width, height;

		DecodeTask(byte[] data, int width, int height) {
			this.data = data;
			this.width = width;
			this.height = height;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				// Reads luminance from the whole frame: the crop is from 0,0 at full width and
				// height, with no mirroring.
				PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width,
						height, false);
				Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
				return result.getText();
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String text) {
			// Cleared first so the next frame's decode can start.
			decodeTask = null;
			if (text != null) {
				Intent intent = new Intent();
				intent.putExtra("QR_CODE", text);
				setResult(RESULT_OK, intent);
				finish();
			} else if (camera != null) {
				camera.setOneShotPreviewCallback(CaptureActivity.this);
			}
		}
	}
}
