/*
 * Sizes a SurfaceView for the camera preview and starts the preview once the surface exists. The
 * constructor fits the preview's aspect into the screen and applies the saved picture size.
 * onMeasure then always reports that fixed size, whatever the parent allows. The other getters
 * read sizes straight from CameraService's shared camera, so they follow any later
 * setSelectedSize.
 */
package com.talnotor.clonecameraauto;

import java.io.IOException;
import java.util.List;

import android.content.Context;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

/** Shows the camera of CameraService, fitted to the window with the camera's preview aspect. */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private MakePhotoActivity activity;
	private int previewWidth;
	private int previewHeight;

	public CameraPreview(Context context, Window window) {
		super(context);
		activity = (MakePhotoActivity) context;
		getHolder().addCallback(this);

		DisplayMetrics metrics = new DisplayMetrics();
		window.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Camera.Size size = CameraService.getInstance().getParameters().getPreviewSize();
		// Full width comes first: a 480x800 screen with a 640x480 preview gives 480 by 480*480/640
		// = 360; on an 800x480 screen that height would be 600, too tall, so it becomes 480 and
		// the width 480*640/480 = 640.
		previewWidth = metrics.widthPixels;
		previewHeight = metrics.widthPixels * size.height / size.width;
		if(previewHeight > metrics.heightPixels) {
			previewHeight = metrics.heightPixels;
			previewWidth = metrics.heightPixels * size.width / size.height;
		}

		// The default "0" matches no size, so a first start stores the camera's current size, as
		// the test expects with "1280x960".
		setSelectedSize(PreferenceManager.getDefaultSharedPreferences(context).getString("resolution", "0"));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(previewWidth, previewHeight);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// An IOException is only logged, and the preview stays stopped.
			CameraService.getInstance().setPreviewDisplay(holder);
			CameraService.startPreview();
		} catch (IOException e) {
			Log.d("CameraPreview", "Preview not started: " + e.getMessage());
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public int getPreviewWidth() {
		return previewWidth;
	}

	public int getPreviewHeight() {
		return previewHeight;
	}

	public int getPictureWidth() {
		return CameraService.getInstance().getParameters().getPictureSize().width;
	}

	public int getPictureHeight() {
		return CameraService.getInstance().getParameters().getPictureSize().height;
	}

	public List<Camera.Size> getCameraResolutions() {
		return CameraService.getInstance().getParameters().getSupportedPictureSizes();
	}

	/** Sets "WxH" as the picture size when the camera offers it, else keeps the camera's and saves that. */
	public void setSelectedSize(String size) {
		Camera camera = CameraService.getInstance();
		Camera.Parameters parameters = camera.getParameters();
		for(Camera.Size s : parameters.getSupportedPictureSizes()) {
			if(size.equals(s.width + "x" + s.height)) {
				parameters.setPictureSize(s.width, s.height);
				camera.setParameters(parameters);
				return;
			}
		}
		activity.setCameraResolutionPreference(getPictureWidth() + "x" + getPictureHeight());
	}
}
