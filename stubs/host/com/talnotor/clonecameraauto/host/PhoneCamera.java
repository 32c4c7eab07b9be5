/* Stand-in for the phone's camera, for Robolectric: a shadow of android.hardware.Camera whose pictures are the photos
   given (-Dphotos=a.jpg,b.jpg, else the two samples beside this file), scaled to the camera's set picture size:
   the first photo for the first shot, the second for the second. Focus and pictures answer from the main looper. */
package com.talnotor.clonecameraauto.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import br.cloneme.PhotoHandlerFullStitchJavaCV;

@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {

	private static final String SAMPLES = "stubs/host/com/talnotor/clonecameraauto/host/";
	private static byte[][] photos;

	@RealObject
	private Camera camera;

	/** The photos the person takes; null takes them from -Dphotos or the samples. */
	public static void setPhotos(byte[]... given) {
		photos = given;
	}

	@Implementation
	protected void autoFocus(final Camera.AutoFocusCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// Focus always succeeds here, unlike a real camera, which may pass false when it
				// cannot focus.
				callback.onAutoFocus(true, camera);
			}
		});
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
		if(shutter != null) {
			shutter.onShutter();
		}
		// The photo is picked by the type of the jpeg callback: index 1 for
		// PhotoHandlerFullStitchJavaCV, else 0. A real camera ignores the callback's type.
		final byte[] picture = picture(jpeg instanceof PhotoHandlerFullStitchJavaCV ? 1 : 0);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				jpeg.onPictureTaken(picture, camera);
			}
		});
	}

	private byte[] picture(int shot) {
		try {
			if(photos == null) {
				String given = System.getProperty("photos", "");
				String[] paths = given.isEmpty() ? new String[] {SAMPLES + "photo1.jpg", SAMPLES + "photo2.jpg"} : given.split(",");
				photos = new byte[paths.length][];
				for(int i = 0; i < paths.length; i++) {
					photos[i] = Files.readAllBytes(Paths.get(paths[i]));
				}
			}
		} catch(IOException e) {
			throw new IllegalStateException("photos not readable", e);
		}
		byte[] photo = photos[shot % photos.length];
		Camera.Size size = camera.getParameters().getPictureSize();
		Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createScaledBitmap(bitmap, size.width, size.height, true).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
