/*
 * startScan must come first: it shows the spinner and connects, and the connected callback scans
 * the path as a JPEG. When the scan ends, the connection is dropped and the main thread closes the
 * spinner and starts an ACTION_VIEW for the result.
 */
package com.talnotor.clonecameraauto;

import java.io.File;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/** Scans a picture into the media store, then opens it in the image viewer. */
public class MediaGalleryTools implements MediaScannerConnection.MediaScannerConnectionClient {

	private Context context;
	private String path;
	private String loadingMessage;
	private MediaScannerConnection connection;
	private ProgressDialog progress;

	public MediaGalleryTools(Context context, String path, String loadingMessage) {
		this.context = context;
		this.path = path;
		this.loadingMessage = loadingMessage;
	}

	public void startScan() {
		progress = ProgressDialog.show(context, "", loadingMessage, true);
		connection = new MediaScannerConnection(context, this);
		connection.connect();
	}

	public void onMediaScannerConnected() {
		connection.scanFile(path, "image/jpeg");
	}

	public void onScanCompleted(String scannedPath, final Uri uri) {
		connection.disconnect();
		// Scanner callbacks can arrive off the main thread, so closing the dialog and starting the
		// activity are posted to it.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				progress.dismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// A null uri, from a failed scan, falls back to a file URI.
				intent.setDataAndType(uri != null ? uri : Uri.fromFile(new File(path)), "image/*");
				context.startActivity(intent);
			}
		});
	}
}
