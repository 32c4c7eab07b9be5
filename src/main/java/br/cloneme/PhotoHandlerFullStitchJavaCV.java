/*
 * Finishes a clone picture from the second shot's JPEG bytes: they are decoded, mirrored for the
 * front camera, and joined with the first shot read back from leftSide in the temp data dir. join
 * reads both shots as pixel arrays at the second shot's size and lets the native stitch blend them
 * through the mask for the orientation. save then writes the result as a JPEG, and its path goes
 * to the activity.
 */
package br.cloneme;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.widget.Toast;

import com.talnotor.clonecameraauto.MakePhotoActivity;
import com.talnotor.clonecameraauto.R;

/** The second shot: joins the first shot's half with the second shot's other half and saves the picture. */
public class PhotoHandlerFullStitchJavaCV implements Camera.PictureCallback {

	private Context context;
	private MakePhotoActivity activity;

	public PhotoHandlerFullStitchJavaCV(Context context, Bitmap firstShot, MakePhotoActivity activity) {
		this.context = context;
		this.activity = activity;
	}

	/** In stitcher_module: each pixel of second becomes first * (255 - w) / 255 + second * w / 255, w the mask scaled to the picture. */
	private static native void stitch(int[] first, int[] second, int width, int height, byte[] mask, int maskSize);

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		String path = null;
		try {
			// Either decode gives null on unreadable data or a missing leftSide, as when no first
			// shot was taken; that leads to the failure toast with path still null.
			Bitmap second = BitmapFactory.decodeByteArray(data, 0, data.length);
			Bitmap first = BitmapFactory.decodeFile(new File(activity.getTempDataDir(), "leftSide").getPath());
			if(second == null || first == null) {
				Toast.makeText(context, activity.text(R.string.failed_taking_pictures), Toast.LENGTH_LONG).show();
			} else {
				// front camera pictures are mirrored, as the first shot is
				if(activity.isFrontCameraInUse()) {
					Matrix mirrorMatrix = new Matrix();
					mirrorMatrix.postScale(-1f, 1f);
					second = Bitmap.createBitmap(second, 0, 0, second.getWidth(), second.getHeight(), mirrorMatrix, true);
				}
				path = save(join(first, second));
			}
		} catch(Exception e) {
			Toast.makeText(context, activity.text(R.string.Image_could_not_be_saved__Please_check_your_storage_device), Toast.LENGTH_LONG).show();
		}

		// Runs even on failure with a null path, so finishShot always follows; only a saved
		// picture is scanned and counted.
		activity.setFinalBitmapPath(path);
		if(path != null) {
			activity.addPictureToGalery();
			activity.updateShotCountingInFile(activity.getShotCountingFromFile() + 1);
		}
		activity.finishShot();
	}

	/**
	 * A first shot smaller than the second makes getPixels throw, which ends in the storage toast.
	 */
	private Bitmap join(Bitmap first, Bitmap second) throws Exception {
		int width = second.getWidth();
		int height = second.getHeight();
		int[] firstPixels = new int[width * height];
		int[] pixels = new int[width * height];
		first.getPixels(firstPixels, 0, width, 0, 0, width, height);
		second.getPixels(pixels, 0, width, 0, 0, width, height);

		File maskFile = new File(activity.getTempDataDir(), activity.isPortraitShot() ? "maskportrait.raw" : "mask.raw");
		// maskSize is the square root of the file length, so a 4096 byte file gives a 64 by 64
		// mask.
		byte[] mask = new byte[(int) maskFile.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(maskFile));
		in.readFully(mask);
		in.close();

		stitch(firstPixels, pixels, width, height, mask, (int) Math.sqrt(mask.length));
		Bitmap joined = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		// in portrait the picture is turned upright
		return activity.isPortraitShot() ? activity.rotateBitmap(joined, 90) : joined;
	}

	/**
	 * createTempFile puts a generated number between prefix and suffix, so each save makes a new
	 * file.
	 */
	private String save(Bitmap bitmap) throws Exception {
		File dir = activity.getDir();
		dir.mkdirs();
		File file = File.createTempFile("CloneCameraAuto_", ".jpg", dir);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file.getPath();
	}
}
