/*
 * Shows a live camera preview behind a capture button and writes the JPEG of the next picture to
 * the path passed in MediaStore.EXTRA_OUTPUT. The camera is opened in onResume and released in
 * onPause. The SurfaceHolder callback attaches it to the preview surface, and onPictureTaken
 * writes the file, sets the result and finishes. The result stays RESULT_CANCELED unless the file
 * was written and closed.
 */
package com.cysavio.primum;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.tallara.trretail.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The document camera: a preview with a capture button. The picture is saved to the path given
 * as MediaStore.EXTRA_OUTPUT and the activity answers RESULT_OK; without a picture it answers
 * RESULT_CANCELED.
 */
public class CameraPreview extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback {

	/**
	 * Null while paused or when no camera could be opened; the button and the surface callback
	 * both check it before use.
	 */
	private Camera camera;
	private String outputPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set up front so that leaving the screen without a picture reports a cancel.
		setResult(RESULT_CANCELED);
		outputPath = getIntent().getStringExtra(MediaStore.EXTRA_OUTPUT);

		FrameLayout layout = new FrameLayout(this);
		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		layout.addView(preview);

		Button capture = new Button(this);
		capture.setText("Scan");
		capture.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.scan_doc, 0, 0);
		capture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (camera != null)
					camera.takePicture(null, null, CameraPreview.this);
			}
		});
		// Added after the preview, so the FrameLayout draws the button on top of it, centred at
		// the bottom.
		layout.addView(capture, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		setContentView(layout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			Log.e("primum", "CameraPreview: Exception: " + e);
		}
		// With no usable camera the activity closes at once, keeping the canceled result.
		if (camera == null)
			finish();
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// Released on pause so another app can open the camera; the next onResume opens it
			// again.
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (camera == null)
			return;
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e("primum", "CameraPreview: Exception: " + e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		try {
			FileOutputStream output = new FileOutputStream(outputPath);
			output.write(data);
			output.close();
			setResult(RESULT_OK);
		} catch (IOException e) {
			Log.e("primum", "CameraPreview: Exception: " + e);
		}
		finish();
	}
}
