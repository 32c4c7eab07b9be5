/* Stand-in for the AdMob SDK: no ad network is reached; the ad is received after loading and reports being shown. */
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd implements Ad {

	private String adUnitId;
	private AdListener listener;

	public InterstitialAd(Activity activity, String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		Log.i("InterstitialAd", "interstitial " + adUnitId + " loading, " + request);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Log.i("InterstitialAd", "interstitial received");
				if(listener != null) {
					listener.onReceiveAd(InterstitialAd.this);
				}
			}
		});
	}

	public void show() {
		Log.i("InterstitialAd", "interstitial shown");
		if(listener != null) {
			listener.onPresentScreen(this);
			// Dismissal follows at once here. With the SDK it comes only when the user closes the
			// ad.
			listener.onDismissScreen(this);
		}
	}
}
