/*
 * Keeps one static Camera for the whole app: getInstance opens it lazily for CAMERA_IN_USE,
 * destroy stops and releases it, and changeCameraFacing releases it so that the next getInstance
 * opens the other facing.
 */
package com.talnotor.clonecameraauto;

import android.hardware.Camera;

/** Holds the one open camera of the app. */
public class CameraService {

	/** The facing in use: 0 back, 1 front. */
	public static int CAMERA_IN_USE = Camera.CameraInfo.CAMERA_FACING_BACK;

	private static Camera camera;

	/** The open camera; opens the one facing CAMERA_IN_USE when none is open. */
	public static Camera getInstance() {
		if(camera == null) {
			// findCamera gives -1 when no camera has that facing, and that -1 goes to Camera.open
			// unchanged.
			camera = Camera.open(findCamera(CAMERA_IN_USE));
		}
		return camera;
	}

	public static void startPreview() {
		getInstance().startPreview();
	}

	public static void destroy() {
		if(camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public static void changeCameraFacing(int facing) {
		destroy();
		CAMERA_IN_USE = facing;
	}

	public static boolean hasCamera(int facing) {
		return findCamera(facing) >= 0;
	}

	private static int findCamera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for(int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if(info.facing == facing) {
				return i;
			}
		}
		return -1;
	}
}
