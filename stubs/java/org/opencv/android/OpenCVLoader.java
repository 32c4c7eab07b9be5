/* Stand-in for OpenCV's Android loader: hands on to org.openpnp:opencv, which loads OpenCV's natives for this machine. */
package org.opencv.android;

import android.util.Log;

public class OpenCVLoader {

	public static boolean initDebug() {
		try {
			nu.pattern.OpenCV.loadLocally();
			return true;
		} catch(Throwable e) {
			Log.e("OpenCVLoader", "OpenCV not loaded: " + e);
			return false;
		}
	}
}
