/* Stand-in for the Play billing helper: no store is reached. It keeps the store's record here and answers later,
   from the main looper, as the real service does. It answers unpaid, and a purchase ends "user cancelled" (-1005);
   only a test's own call to setStoreAnswersPaid makes it answer paid. */
package com.talnotor.clonecameraauto.billing;

import java.util.HashSet;
import java.util.Set;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** The store's record of what the user owns. */
	private static final Set<String> owned = new HashSet<String>();
	private static boolean paying;

	/** For tests only: the store says sku is owned and a purchase succeeds; null makes it answer unpaid again. */
	public static void setStoreAnswersPaid(String sku) {
		owned.clear();
		paying = sku != null;
		if(paying) {
			owned.add(sku);
		}
	}

	private Handler handler = new Handler(Looper.getMainLooper());

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(0));
			}
		});
	}

	/**
	 * Nothing checks that setup has finished, unlike the sample helper, which throws
	 * IllegalStateException when startSetup has not completed.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		for(String sku : owned) {
			inventory.addPurchase(new Purchase(sku));
		}
		handler.post(new Runnable() {
			public void run() {
				Log.i("IabHelper", "inventory: " + owned);
				listener.onQueryInventoryFinished(new IabResult(0), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
		Log.i("IabHelper", "purchase of " + sku + " started");
		handler.post(new Runnable() {
			public void run() {
				if(paying) {
					owned.add(sku);
					listener.onIabPurchaseFinished(new IabResult(0), new Purchase(sku));
				} else {
					// -1005: user cancelled
					Log.i("IabHelper", "purchase of " + sku + ": user cancelled");
					listener.onIabPurchaseFinished(new IabResult(-1005), null);
				}
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				if(purchase != null && owned.remove(purchase.getSku())) {
					listener.onConsumeFinished(purchase, new IabResult(0));
				} else {
					// 8: item not owned
					listener.onConsumeFinished(purchase, new IabResult(8));
				}
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Always false here, so no result is taken. The sample helper returns true for its own
		// request code after handling the purchase result.
		return false;
	}

	public void dispose() {
		Log.i("IabHelper", "disposed");
	}
}
