/*
 * Drives a two-shot "clone" camera screen: the user photographs a subject in one half of the
 * preview, then the same scene with the subject in the other half, and the second shot is handed
 * to a stitching handler with the first bitmap. Setup in onCreate and onResume builds the camera
 * preview, overlay frames and control buttons, whose modes are kept in shared preferences. Shutter
 * clicks run either directly or through self-timer async tasks into autofocus callbacks and then
 * picture callbacks. A shot counter file, banner and interstitial ads, and in-app billing decide
 * between trial and full-version behaviour.
 */
package com.talnotor.clonecameraauto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.ShutterCallback;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.cloneme.PhotoHandlerFullStitchJavaCV;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;
import com.google.analytics.tracking.android.EasyTracker;
import com.talnotor.clonecameraauto.billing.IabHelper;
import com.talnotor.clonecameraauto.billing.IabResult;
import com.talnotor.clonecameraauto.billing.Inventory;
import com.talnotor.clonecameraauto.billing.Purchase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.opencv.android.OpenCVLoader;

public class MakePhotoActivity extends Activity implements AdListener{

    /**
     * Free-shot allowance, loaded from preferences in onCreate and compared with
     * freeVersionShotCounter in onResume to decide when the expired marker file is created.
     */
    public static int NUMBER_OF_SHOTS_AVAILABLE_FREE_VERSIONS;
    /**
     * Static, so every instance shares it; it starts from the "trialVersion" preference and the
     * billing listeners rewrite it, and it gates banner ads, interstitials and the upgrade dialog.
     */
    public static boolean TRIAL_VERSION;

	private CameraPreview mPreview;
	private Bitmap mBitmap;

	private FrameLayout adLayout;

	private Bitmap orientationBitmap;

	private Bitmap spotFocusBitmap;

	private Bitmap flashControlBitmapOff;
	private Bitmap flashControlBitmapOn;
	private Bitmap flashControlBitmapAuto;
	private Bitmap flashInUse;

	private Bitmap cameraFacingInUse;

	private Bitmap noSelfTimerBitmap;
	private Bitmap selfTimerBitmap5;
	private Bitmap selfTimerBitmap10;
	private Bitmap selftimerInUse;

	private Bitmap thumbnailInUse;

	/**
	 * Position in the current shot pair: 0 means the next shutter press takes the first shot, 1
	 * means the first shot is taken and the next press takes the second.
	 */
	private int shotCount = 0;
	/**
	 * Index of the chosen flash mode (0 off, 1 on, 2 auto), persisted under "FLASH_MODE".
	 */
	private int flashButtonCount = 0;
	/**
	 * 0 or 1, toggled by the camera-facing button and passed to CameraService.changeCameraFacing;
	 * onResume sets it to 1 when the front camera is already in use so the next toggle goes back.
	 */
	private int cameraFacingCount = 0;
	/**
	 * Index of the self-timer mode (0 none, 1 five seconds, 2 ten seconds), persisted under
	 * "SELF_TIMER".
	 */
	private int selfTimerButtonCount = 0;
	/**
	 * Countdown length derived from selfTimerButtonCount in setupSelfTimer; 0 means shots fire
	 * immediately.
	 */
	private int selfTimerMillis = 0;
	/**
	 * Value read from the shot control file; refreshed in onCreate and onResume and mirrored into
	 * the "NUMBER_OF_SHOTS_FREE_VERSIONS" preference.
	 */
	private int freeVersionShotCounter = 0;
	/**
	 * Counts first shots taken since this instance was created; showInterstitial only considers
	 * showing an ad once it is above zero.
	 */
	private int numberOfShotsBySession;

	/**
	 * Recorded when the first shot is taken, so the result handler can ask isPortraitShot even if
	 * the orientation preference changes later.
	 */
	private boolean portraitShot;
	private SharedPreferences preferences;

	private ImageView leftFrameImageView;
	private ImageView rightFrameImageView;
	private ImageView spotView;

	/**
	 * True from the shutter press until finishShot; while set, ad callbacks and showInterstitial
	 * do not pop an interstitial over the capture.
	 */
	private boolean shotStarted;

	/**
	 * Set once by the static initializer; onCreate ends the activity with an alert when it is
	 * false.
	 */
	private static boolean isLibiraryLoaded;
	/**
	 * Either "ACTIVE" (set at the end of onResume) or "PAUSED" (set in onPause); the self-timer
	 * thread loops only while it is "ACTIVE", and the timer tasks cancel themselves when it is
	 * "PAUSED".
	 */
	private String systemStatus;

	private String newOrientation;

	private RelativeLayout container;

	/**
	 * Every tip toast created by showLongToast or showInitialMessage is kept here so
	 * cleanTipMessages can hide them all at once.
	 */
	private List<Toast> tipMessages;

	private InterstitialAd interstitial;
	/**
	 * Set by onReceiveAd when the interstitial finishes loading; every call to interstitial.show
	 * in this class is guarded by it or by an ad identity check.
	 */
	private boolean interstitialAdReady;

	/**
	 * Path of the stitched result; when it is null, finishShot treats the shot as failed and
	 * restarts the preview instead of opening the gallery.
	 */
	private String finalBitmapPath;
	/**
	 * Once set, onResume skips rebuilding the preview and controls, so the critical alert stays on
	 * screen until the user dismisses it and the activity finishes.
	 */
	private boolean fataError;

	private IabHelper mHelper;
	private AlertDialog trialVersionAlert;
	private CountDownTimer countDownTimer;
	/**
	 * When false, onBackPressed does nothing; it is cleared while a self-timer countdown runs and
	 * restored by finishShot, onPause and the facing toggle.
	 */
	private boolean backButtonEnabled;

	private TextView selfTimerCounterText;

	private ImageButton shutterButton;
	private ImageButton galleryButton;
	private ImageButton flashControlButton;
	private ImageButton cameraFacingButton;
	private ImageButton selfTimerButton;
	private ImageButton preferencesButton;
	private ImageButton closeAdButton;

	private Bitmap preferencesBitmap;
	private Bitmap camerafacingBitmap;

	/**
	 * Runs once when the class is loaded: the native stitcher module is loaded only if OpenCV
	 * initialises, and the result is recorded in isLibiraryLoaded.
	 */
	static
	{
	        if (!OpenCVLoader.initDebug()) {
	               isLibiraryLoaded = false;
	           } else {
	        	   System.loadLibrary("stitcher_module");
	        	   isLibiraryLoaded = true;
	          }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception during setup marks a fatal error and shows a closing alert; a
		// RuntimeException whose message mentions the camera service gets a camera-specific
		// message instead of the generic one.
		try {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().setFormat(PixelFormat.RGBA_8888);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

			setContentView(R.layout.main);
			// Banner setup runs before adLayout is assigned, so at this point setupAdMob does
			// nothing; the banner is attached by later calls from setLayoutParameters, the facing
			// toggle and onResume.
			setupAdMob();

			initiateBilling();

			// The alert does not stop setup; onCreate keeps running and the activity finishes only
			// when the user presses OK.
			if(!isLibiraryLoaded){
				finishAppWithCriticalAlert("Clone Camera Auto", "This app is not compatible with your device ");
			}

			boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
			if(!isSDPresent) {
				finishAppWithCriticalAlert("Clone Camera Auto", getResources().getString(R.string.Could_not_find_the_SD_card_Please_check_your_device));
			}

			preferences =  PreferenceManager.getDefaultSharedPreferences(this);

			tipMessages = new ArrayList<Toast>();

			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
		        Toast.makeText(this, text(R.string.No_camera_on_this_device), Toast.LENGTH_LONG).show();
		    }

			TRIAL_VERSION = preferences.getBoolean("trialVersion", true);
			NUMBER_OF_SHOTS_AVAILABLE_FREE_VERSIONS = preferences.getInt("NUMBER_OF_SHOTS_ALLOWED_FREE_VERSIONS", -1);

			// Both branches leave the allowance at 21: first run sets it from the -1 default, and
			// any later run overwrites a different stored value.
			if((neverShooted() && preferences.getBoolean("isFirstTime",true) && NUMBER_OF_SHOTS_AVAILABLE_FREE_VERSIONS == -1)){//first time NUMBER_OF_SHOTS_AVAILABLE_FREE_VERSIONS is -1, it happens only on first time
				NUMBER_OF_SHOTS_AVAILABLE_FREE_VERSIONS=21;
			} else { //second time and so on
				if(NUMBER_OF_SHOTS_AVAILABLE_FREE_VERSIONS != 21) {
					NUMBER_OF_SHOTS_AVAILABLE_FREE_VERSIONS=21; //update previous version file
				}
			}

			// Reading the counter file also creates it with "0" when it is missing, so a fresh
			// install starts at zero shots.
			freeVersionShotCounter = getShotCountingFromFile();

			Editor editor = preferences.edit();
		    editor.putInt("NUMBER_OF_SHOTS_ALLOWED_FREE_VERSIONS",NUMBER_OF_SHOTS_AVAILABLE_FREE_VERSIONS);
		    editor.putInt("NUMBER_OF_SHOTS_FREE_VERSIONS",freeVersionShotCounter);
			editor.putBoolean("isFirstTime", false);
			// Marks first launch as done so the first-run branch above is not taken again.
			editor.commit();

			setBackButtonEnabled(true);

			// CameraPreview is given the window, and its preview size is read later by
			// setLayoutParameters, setupFrames and resetFrames, so it must exist before any of
			// them run.
			mPreview = new CameraPreview(this, getWindow());

			// if resolution preference already setted.
			if(!preferences.getString("resolution","0").equals("0")){
				mPreview.setSelectedSize(preferences.getString("resolution","0"));
			}

			FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
			preview.addView(mPreview);

			setLayoutParameters();

			// Both mask files are copied to the app's Temp directory before any shot, so that they
			// exist on disk when a shot is processed; a failure here ends the activity through the
			// alert.
			try {
				copyMaskToSD(getResources().openRawResource(R.raw.mask),"mask.raw");
				copyMaskToSD(getResources().openRawResource(R.raw.maskportrait),"maskportrait.raw");
			} catch (Exception e) {
				finishAppWithCriticalAlert("Clone Camera Auto", getResources().getString(R.string.Could_not_acess_SD_Card_please_check_your_device__If_persists_try_to_restart_it));
			}

			shutterButton = (ImageButton)findViewById(R.id.shutter);
			galleryButton  = (ImageButton)findViewById(R.id.gallery);
			flashControlButton = (ImageButton)findViewById(R.id.flash);
			cameraFacingButton  = (ImageButton)findViewById(R.id.cameraFacing);
			selfTimerButton = (ImageButton)findViewById(R.id.selfTimer);
			preferencesButton = (ImageButton) findViewById(R.id.preferences);
			closeAdButton = (ImageButton) findViewById(R.id.closeAd);
			adLayout = (FrameLayout)findViewById(R.id.ad);

			// Frames and button setup must run after the buttons are looked up, because
			// resetFrames and the setup methods use those views.
			resetFrames();

			setupShutterButton();
			setupGalleryButton();
			setupFlashButton();
			setupCameraFacingButton();
			setupSelfTimerButton();
			setupPreferencesButton();
			setupCloseAdButton();

			setupOrientation();

			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearContainer);
			linearLayout.setOrientation(Configuration.ORIENTATION_LANDSCAPE);

			// The interstitial is requested only in trial mode; onReceiveAd later marks it ready.
			setupInterstitialAdmob();

			if(freeVersionShotCounter == 0)	{
				showInterstitial();
			}

		} catch (RuntimeException e) {
			fataError = true;
			if(e != null && e.getMessage() != null && e.getMessage().contains("Fail to connect to camera service")){
				finishAppWithCriticalAlert("Clone Camera Auto", getResources().getString(R.string.Could_not_access_the_camera_please_try_to_restart_your_device));
			} else {
				finishAppWithCriticalAlert("Clone Camera Auto", getResources().getString(R.string.unexpected_error));
			}
		} catch(Exception e) {
			fataError = true;
			finishAppWithCriticalAlert("Clone Camera Auto", getResources().getString(R.string.unexpected_error));
		} finally {
			// The camera is always released at the end of onCreate, whether setup succeeded or
			// not; onResume creates a new CameraPreview, which is what runs while the screen is
			// visible.
			CameraService.destroy();
		}
	}

	/**
	 * Returns true only when the "NUMBER_OF_SHOTS_FREE_VERSIONS" key has never been written,
	 * because getInt then yields the -1 default.
	 */
	private boolean neverShooted() {
		int numberOfShotsFreeVersion = preferences.getInt("NUMBER_OF_SHOTS_FREE_VERSIONS", -1); //if key does not exists returns -1
		return numberOfShotsFreeVersion == -1 ? true : false;
	}

	/**
	 * Does nothing in the full version, so interstitial stays null there; the activity registers
	 * itself as the listener, which is how onReceiveAd learns that the ad is ready.
	 */
	private void setupInterstitialAdmob() {
		if(TRIAL_VERSION)	{
			interstitial = new InterstitialAd(this,"YOUR_INTERSTITIAL_AD_UNIT_ID");
		    AdRequest adRequest = new AdRequest();
		    adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
		    interstitial.loadAd(adRequest);
		    interstitial.setAdListener(this);
		}
	}

	/**
	 * Rebuilds the banner from scratch each time: old views in adLayout are removed before the new
	 * AdView is added, so repeated calls never stack banners.
	 */
	private void setupAdMob()	 {
		if(TRIAL_VERSION && adLayout != null)	{
			adLayout = (FrameLayout)findViewById(R.id.ad);
			adLayout.setVisibility(View.VISIBLE);
			AdView adView = new AdView(this, AdSize.BANNER, "YOUR_BANNER_AD_UNIT_ID");
			adLayout.removeAllViews();
			adLayout.addView(adView);
			AdRequest adRequest = new AdRequest();
			adRequest.addKeyword("pictures");
			adRequest.addKeyword("photo");

			adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
			adView.loadAd(adRequest);
		}
	}

	/**
	 * Resolves a string resource to a plain String for toasts and dialogs.
	 */
	public String text(int id) {
		return getResources().getText(id).toString();
	}

	/**
	 * Applies the orientation preference to the controls only when no shot pair is in progress, so
	 * the layout never flips between the first and second shot.
	 */
	private void setupOrientation() {
		newOrientation = preferences.getString("orientation", "landscape");
		if(shotCount == 0) {
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearContainer);

	        if(isLandscapeDeviceOrientation())
	        {
	        	// Landscape keeps icons upright and lays the controls out in a row.
	        	shutterButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_camera));

	        	//TODO This needs some test
	        	if(flashControlButton.getVisibility() == View.VISIBLE)
	        		flashControlButton.setImageBitmap(flashInUse);
	        	if(galleryButton.getVisibility() == View.VISIBLE)
	        		galleryButton.setImageBitmap(thumbnailInUse);
	        	if(cameraFacingButton.getVisibility() == View.VISIBLE)
	        		cameraFacingButton.setImageBitmap(cameraFacingInUse);
	        	if(selfTimerButton.getVisibility() == View.VISIBLE)
	        		selfTimerButton.setImageBitmap(selftimerInUse);
	        	if(preferencesButton.getVisibility() == View.VISIBLE)
	        		preferencesButton.setImageBitmap(preferencesBitmap);

	            linearLayout.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
	            resetFrames();
	        }
	        else if(isPortraitDeviceOrientation())
	        {
	        	// Portrait rotates every visible icon by -90 degrees and stacks the controls
	        	// vertically, so the icons read correctly when the device is held upright.
	        	shutterButton.setImageBitmap(rotateBitmap(BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_camera),-90));

	        	//TODO This needs some test
	        	if(flashControlButton.getVisibility() == View.VISIBLE)
	        		flashControlButton.setImageBitmap(rotateBitmap(flashInUse,-90));
	        	if(galleryButton.getVisibility() == View.VISIBLE)
	        		galleryButton.setImageBitmap(rotateBitmap(thumbnailInUse,-90));
	        	if(cameraFacingButton.getVisibility() == View.VISIBLE)
	        		cameraFacingButton.setImageBitmap(rotateBitmap(cameraFacingInUse,-90));
	        	if(selfTimerButton.getVisibility() == View.VISIBLE)
	        		selfTimerButton.setImageBitmap(rotateBitmap(selftimerInUse,-90));
	        	if(preferencesButton.getVisibility() == View.VISIBLE)
	        		preferencesButton.setImageBitmap(rotateBitmap(preferencesBitmap,-90));

	            linearLayout.setOrientation(LinearLayout.VERTICAL);
	            resetFrames();
	        }
		}
	}

	/**
	 * Produces an inverted copy: the matrix maps each colour channel c to 255 - c and keeps alpha,
	 * so a pixel (200, 50, 0) becomes (55, 205, 255); the input bitmap is copied first and left
	 * unchanged.
	 */
	public Bitmap ConvertToNegative(Bitmap sampleBitmap)
	{
	    Bitmap rBitmap;
	    ColorMatrix objMatrix = new ColorMatrix();
	    objMatrix.set(new float[] { -1, 0, 0, 0, 255, 0, -1,
	                        0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0});

	    ColorMatrixColorFilter objFilter = new ColorMatrixColorFilter(objMatrix);
	    rBitmap=sampleBitmap.copy(Bitmap.Config.ARGB_8888, true);
	    Paint objPaint = new Paint();
	    objPaint.setColorFilter(objFilter);

	    Canvas objCanvas = new Canvas(rBitmap);
	    objCanvas.drawBitmap(rBitmap, 0, 0, objPaint);

	    return rBitmap;
	}

	/**
	 * Builds a centred toast from the custom layout and shows it once the countdown of the given
	 * length ends; the toast is stored in tipMessages and the timer in countDownTimer, so
	 * cleanTipMessages can stop both.
	 */
	private void showLongToast(String msg,int miliseconds) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup)findViewById(R.id.toast_layout_root));
		LinearLayout ly = (LinearLayout) layout;
		TextView text = (TextView) ly.findViewById(R.id.text);
		text.setText(msg);
		final Toast toast = Toast.makeText(this, msg,Toast.LENGTH_LONG);

	    tipMessages.add(toast);

		toast.setGravity(Gravity.CENTER, 0, 0);
	    toast.setView(ly);
	    // Only the latest timer is kept in countDownTimer, so cancelling it stops only the most
	    // recently scheduled toast; earlier toasts are hidden through tipMessages instead.
	    countDownTimer = new CountDownTimer(miliseconds, 1000) {
	    @Override
	    public void onTick(long l) {
	    	toast.cancel();
	    }

	    @Override
	    public void onFinish() {
	    	toast.show();
	    }
	    }.start();
	}

	/**
	 * Same toast and timer mechanism as showLongToast.
	 */
	private void showInitialMessage(String msg, int miliseconds) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup)findViewById(R.id.toast_layout_root));

		LinearLayout ly = (LinearLayout) layout;
		TextView text = (TextView) ly.findViewById(R.id.text);
		text.setText(msg);
		final Toast toast = Toast.makeText(this, msg,Toast.LENGTH_LONG);
		tipMessages.add(toast);
		toast.setGravity(Gravity.CENTER, 0, 0);
	    toast.setView(ly);

	    countDownTimer = new CountDownTimer(miliseconds, 1000) {
		    @Override
		    public void onTick(long l) {
		    	toast.cancel();
		    }

		    @Override
		    public void onFinish() {
		    	toast.show();
		    }
	    }.start();
	}

	/**
	 * Loads the three timer icons at 70% size and keys them 0, 1 and 2 in a map whose size sets
	 * where the click cycle wraps.
	 */
	private void setupSelfTimerButton() {
		 final SparseArray<Bitmap> selfTimerModeBitmapMap = new SparseArray<Bitmap>();
		    noSelfTimerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.noselftimer);
			noSelfTimerBitmap = resize48pImageforButton(noSelfTimerBitmap);

		    selfTimerBitmap5 = BitmapFactory.decodeResource(getResources(), R.drawable.selftimer5);
			selfTimerBitmap5 = resize48pImageforButton(selfTimerBitmap5);

		    selfTimerBitmap10 = BitmapFactory.decodeResource(getResources(), R.drawable.selftimer10);
			selfTimerBitmap10 = resize48pImageforButton(selfTimerBitmap10);


			selfTimerModeBitmapMap.put(0, noSelfTimerBitmap);
			selfTimerModeBitmapMap.put(1, selfTimerBitmap5);
			selfTimerModeBitmapMap.put(2, selfTimerBitmap10);

			// Restores the stored mode before the first draw, so the button and selfTimerMillis
			// match the last session.
			selfTimerButtonCount = preferences.getInt("SELF_TIMER",0);
			setupSelfTimer();

			selfTimerButton.setVisibility(View.VISIBLE);
			selfTimerButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// The click reads the stored mode again rather than trusting the field, then
	            	// advances: with three modes it goes 0, 1, 2, then back to 0; setupSelfTimer
	            	// persists the new index.
	            	selfTimerButtonCount = preferences.getInt("SELF_TIMER",0);
	            	if(selfTimerButtonCount == selfTimerModeBitmapMap.size() -1)
					{
						selfTimerButtonCount = 0;
					} else {
						selfTimerButtonCount++;
					}
					setupSelfTimer();
				}
			});
	}

	/**
	 * Shows the gear icon; clicking it passes every supported preview resolution to
	 * PreferencesActivity as "camera_resolutions#0", "camera_resolutions#1" and so on, with values
	 * such as "1280x720" and the count in "listSize".
	 */
	private void setupPreferencesButton() {
		preferencesBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gear);
		preferencesBitmap = resize48pImageforButton(preferencesBitmap);
		preferencesButton.setImageBitmap(preferencesBitmap);
		preferencesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent i  = new Intent(getApplicationContext(), PreferencesActivity.class);
            	for(int j=0;j<mPreview.getCameraResolutions().size();j++)
            		i.putExtra("camera_resolutions#"+j,mPreview.getCameraResolutions().get(j).width+"x"+mPreview.getCameraResolutions().get(j).height);
            	i.putExtra("listSize", mPreview.getCameraResolutions().size());
            	// The camera is released before the preferences screen starts; onResume builds a
            	// new preview when the user comes back.
            	CameraService.destroy();
    		    startActivity(i);
            }
        });

	}

	/**
	 * Builds the flash mode cycle from what the camera reports: off and on are always in the map,
	 * and auto is added only when the camera lists FLASH_MODE_AUTO, so the button wraps after two
	 * or three modes.
	 */
	private void setupFlashButton() {

			if(hasFlashControls())
			  {
					Camera.Parameters param = CameraService.getInstance().getParameters();
					List<String> supportedFlashModes = param.getSupportedFlashModes();
					final SparseArray<Bitmap> flashModeBitmapMap = new SparseArray<Bitmap>();

					flashControlBitmapOff = BitmapFactory.decodeResource(getResources(), R.drawable.noflash);
					flashControlBitmapOff = resize48pImageforButton(flashControlBitmapOff);

				    flashControlBitmapOn = BitmapFactory.decodeResource(getResources(), R.drawable.flashon);
					flashControlBitmapOn = resize48pImageforButton(flashControlBitmapOn);

					flashControlBitmapAuto = BitmapFactory.decodeResource(getResources(), R.drawable.flashauto);
					flashControlBitmapAuto = resize48pImageforButton(flashControlBitmapAuto);


					flashModeBitmapMap.put(0, flashControlBitmapOff);
					flashModeBitmapMap.put(1, flashControlBitmapOn);

					if( supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO))
						flashModeBitmapMap.put(2, flashControlBitmapAuto);

					// The stored index may be 2 even on a camera without auto; setupFlash then
					// still selects auto for it, while the click cycle never reaches 2 there.
					flashButtonCount = preferences.getInt("FLASH_MODE",0);

					setupFlash();

	                flashControlButton.setVisibility(View.VISIBLE);
	                flashControlButton.setOnClickListener(new View.OnClickListener() {
	                    public void onClick(View v) {
	                        // Wraps at the last map key: with three modes 0 → 1 → 2 → 0, with two
	                        // modes 0 → 1 → 0.
	                        if(flashButtonCount == flashModeBitmapMap.size() -1)
	                        {
	                        	flashButtonCount = 0;
	                        } else {
	                        	flashButtonCount++;

	                        }
	                        setupFlash();
	                    }
	                });

			  }  else {
				  flashControlButton.setVisibility(View.GONE);
			  }
	}

	/**
	 * The facing button is shown and wired only when a front camera exists; otherwise it keeps the
	 * layout's default visibility, and onResume hides it.
	 */
	private void setupCameraFacingButton() {

        camerafacingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.switchcamera);
		cameraFacingInUse = resize48pImageforButton(camerafacingBitmap);
		cameraFacingButton.setImageBitmap(cameraFacingInUse);

		if(hasFrontCamera())
		  {
            cameraFacingButton.setVisibility(View.VISIBLE);
            cameraFacingButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                   // Toggles between 0 and 1, then switches the camera and rebuilds the preview
                   // view, because the new camera may have different preview and picture sizes.
                   if(cameraFacingCount == 0)
                   {
                	   cameraFacingCount++;
                   } else {
                	   cameraFacingCount = 0;
                   }
                   CameraService.changeCameraFacing(cameraFacingCount);
                   FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
                   preview.removeAllViews();
                   mPreview = new CameraPreview(MakePhotoActivity.this, MakePhotoActivity.this.getWindow());
                   preview.addView(mPreview);
                   setupAdMob();

                   resetFrames();

                   // Switching cameras drops any half-finished pair: the frames are reset and the
                   // next shutter press starts again with the first shot.
                   shotCount = 0;
                   setShutterButtonEnabled(true);//by default on the beggining
       			   setBackButtonEnabled(true);

       			   selfTimerButtonCount = preferences.getInt("SELF_TIMER",0);
       			   setupSelfTimer();

       			   // The front camera gets no flash button; returning to the back camera shows it
       			   // again only if that camera has flash controls.
       			   if(MakePhotoActivity.this.isFrontCameraInUse())
	       			 {
	       				flashControlButton.setVisibility(View.GONE);
	       			  }	else if(MakePhotoActivity.this.hasFlashControls() == true) {

		       				flashControlButton.setVisibility(View.VISIBLE);

		       				}

                }
            });

		  }



	}

	/**
	 * Opens the newest file of the output folder through MediaGalleryTools; the click is only
	 * possible while checkGalleryButtonVisibility has found files there.
	 */
	private void setupGalleryButton() {

		galleryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	cleanTipMessages();
            	String loadingMessage = text(R.string.loading_gallery);
				MediaGalleryTools galleryTools = new MediaGalleryTools(MakePhotoActivity.this, getDir().getPath() + File.separator + getLastModifiedFilePath(), loadingMessage);
				galleryTools.startScan();
            }
        });
		checkGalleryButtonVisibility();
	}

	/**
	 * A shutter press locks the shutter and clears tips. With a self-timer the whole UI is hidden
	 * and the countdown task fires the first shot; without one the press takes the first or the
	 * second shot, depending on shotCount.
	 */
	private void setupShutterButton() {

		shutterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	shotStarted = true;
            	setShutterButtonEnabled(false);
            	cleanTipMessages();

            	// Only the first shot is started from here in timer mode; the second timed shot is
            	// started by firstShotCallBack through SecondShotAsyncTask, without another press.
            	if(selfTimerButtonCount > 0)
				{
            		hideAllButtons();
            		setCameraFacingButtonEnabled(false);
            		setFlashControlButtonEnabled(false);
            		setPreferencesButtonEnabled(false);
            		setGalleryButtonEnabled(false);
            		setSelftimerButtonEnabled(false);
            		setBackButtonEnabled(false);

            		new FirstShotAsyncTask().execute();
				} else {

            	if(shotCount < 1)
            	{
            		takeFirstShot();
            	} else {
            		takeSecondShot();
            	}
            	setFocusedSpot();
				}
            }
        });
	}

	/**
	 * The close icon on the ad area does not close the ad; it opens the upgrade dialog through
	 * checkBuyApp.
	 */
	public void setupCloseAdButton()	 {
		Bitmap closeAdBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.close);
		closeAdBitmap = resize48pImageforButton(closeAdBitmap);
		closeAdButton.setImageBitmap(closeAdBitmap);
		closeAdButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkBuyApp();
            }
        });

	}

	/**
	 * Copies the raw resource to Temp only when the target file is absent, so later launches keep
	 * the existing copy. The whole resource is buffered in memory in 1024-byte reads until read
	 * returns -1, then written in one go; the input stream is closed in both cases.
	 */
	private void copyMaskToSD(InputStream ins,String destinationName) throws IOException, FileNotFoundException, Exception {
		File file = new File(getTempDataDir() + File.separator + destinationName);
		if (!file.exists()) {
				new File(getTempDataDir().getAbsolutePath()).mkdirs();

				ByteArrayOutputStream os = new ByteArrayOutputStream();
				byte buffer[] = new byte[1024];
				int size;
				while ((size = ins.read(buffer, 0, 1024)) >= 0) {
				    os.write(buffer, 0, size);
				}
				buffer=os.toByteArray();
				FileOutputStream fos = new FileOutputStream(getTempDataDir() + File.separator + destinationName);
				fos.write(buffer);
				fos.close();
		}
		ins.close();
	}

	/**
	 * Creates an empty marker file under external storage once the free allowance is used up;
	 * errors are only logged, so a failed creation leaves the app in its previous state.
	 */
	private void createExpiredVersionFile()	 {
		if(!expiredVersionFileExists()) {
			try	{
				File file = new File(getExpiredFileControlPath());
				file.getParentFile().mkdirs();
				file.createNewFile();
			} catch(Exception e)	{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only the marker file's presence counts; its content is never read.
	 */
	private boolean expiredVersionFileExists() {
		File file = null;
		try {
			file = new File(getExpiredFileControlPath());
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		return file.exists();
	}

	/**
	 * Reports whether the shot counter file exists; getShotCountingFromFile creates it when this
	 * returns false.
	 */
	private boolean shotControlFileExists() {
		File file = null;
		try {
			file = new File(getShotControlFilePath());
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		return file.exists();
	}

	/**
	 * Both control files sit under getDataDir, which here is the external storage root.
	 */
	private String getExpiredFileControlPath()	 {
		return getDataDir() + File.separator + Constants.EXPIRED_FILE_NAME;
	}

	private String getShotControlFilePath()	 {
		return getDataDir() + File.separator + Constants.SHOT_CONTROL_COUNTER_FILE_PATH;
	}

	/**
	 * A camera counts as having flash controls when it reports at least one flash mode other than
	 * a lone "off" and the device declares a camera flash. Returns false when CameraService has no
	 * camera open.
	 */
	private boolean hasFlashControls() {
		boolean hasFlashControls = false;
		Camera camera = CameraService.getInstance();

		if(camera != null)
		{
			Camera.Parameters params = CameraService.getInstance().getParameters();
			List<String> flashModes = params.getSupportedFlashModes();
			// a camera without flash modes, or whose sole flash mode is "off", has no flash controls
		    if (flashModes != null && !flashModes.isEmpty() && (flashModes.size() != 1 || !flashModes.contains(Camera.Parameters.FLASH_MODE_OFF))) {
		        hasFlashControls = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		    }
		}

		return hasFlashControls;
	}

	/**
	 * Applies the mode at flashButtonCount to the camera, shows its icon and stores the index; any
	 * index outside 0 to 2 falls back to off. With no flash controls or the front camera in use,
	 * it only hides the button and stores nothing.
	 */
	public void setupFlash() {
		if(!hasFlashControls() || isFrontCameraInUse())
		{
			if(flashControlButton != null)
				flashControlButton.setVisibility(View.GONE);
		}
		else
		{
			switch (flashButtonCount) {
			case 0:
				setCameraFlash(Camera.Parameters.FLASH_MODE_OFF);
				flashInUse = flashControlBitmapOff;

				break;
			case 1:
				flashInUse = flashControlBitmapOn;
				setCameraFlash(Camera.Parameters.FLASH_MODE_ON);
				break;
			case 2:
				flashInUse = flashControlBitmapAuto;
				setCameraFlash(Camera.Parameters.FLASH_MODE_AUTO);
				break;
			default:
				flashInUse = flashControlBitmapOff;
				setCameraFlash(Camera.Parameters.FLASH_MODE_OFF);
				break;
			}
			flashControlButton.setImageBitmap(flashInUse);

			Editor editor = preferences.edit();
		    editor.putInt("FLASH_MODE",flashButtonCount);
			editor.commit();
		}
	}

	/**
	 * Maps the timer index to a countdown: 0 → 0 ms, 1 → 5000 ms, 2 → 10000 ms, anything else → 0
	 * ms; then updates the icon and persists the index.
	 */
	public void setupSelfTimer() {
			switch (selfTimerButtonCount) {
			case 0:
				selfTimerMillis = 0;
				selftimerInUse = noSelfTimerBitmap;
				break;
			case 1:
				selfTimerMillis = 5000;
				selftimerInUse = selfTimerBitmap5;
				break;
			case 2:
				selfTimerMillis = 10000;
				selftimerInUse= selfTimerBitmap10;
				break;

			default:
				selfTimerMillis = 0;
				selftimerInUse = noSelfTimerBitmap;
				break;
			}

			selfTimerButton.setImageBitmap(selftimerInUse);

			Editor editor = preferences.edit();
        	editor.putInt("SELF_TIMER",selfTimerButtonCount);
        	editor.commit();

	}

	/**
	 * Scales and centre-crops a bitmap to 70% of its size: a 64×64 icon gives 44.8 on each side,
	 * which intValue truncates to 44×44.
	 */
	private Bitmap resize48pImageforButton(Bitmap bitmap)	 {
		Double width  = bitmap.getWidth()  - bitmap.getWidth() *0.3;
		Double height = bitmap.getHeight() - bitmap.getHeight() * 0.3;
		return ThumbnailUtils.extractThumbnail(bitmap, width.intValue(), height.intValue());
	}

	/**
	 * Reads the current parameters, changes only the flash mode and writes them back, so other
	 * camera settings are kept.
	 */
	private void setCameraFlash(String value) {
        Camera.Parameters param = CameraService.getInstance().getParameters();
        param.setFlashMode(value);

        CameraService.getInstance().setParameters(param);
	}

	/**
	 * Hides and disables the gallery button while the output folder is missing or empty; otherwise
	 * shows the newest picture as a thumbnail at 90% of the button's layout size, for example
	 * 90×90 for a 100×100 button.
	 */
	private void checkGalleryButtonVisibility() 	{
		if(getDir().list() == null  || getDir().list().length == 0)
		{
			setGalleryButtonEnabled(false);
		} else  {

			setGalleryButtonEnabled(true);
			Double height = galleryButton.getLayoutParams().height  - galleryButton.getLayoutParams().height * 0.1;
			Double width = galleryButton.getLayoutParams().width - galleryButton.getLayoutParams().width * 0.1;
			String lastModifiedFileName = getLastModifiedFilePath();
			Bitmap temp = BitmapFactory.decodeFile(getDir().getPath() + File.separator + lastModifiedFileName);
			Bitmap thumbnail = ThumbnailUtils.extractThumbnail(temp, width.intValue(), height.intValue());

			thumbnailInUse = thumbnail;

			galleryButton.setImageBitmap(thumbnailInUse);
		}
	}

	/**
	 * Sorts the folder's entries newest first (b is compared to a) and returns the name of the
	 * first one; returns null when the folder is missing or empty.
	 */
	private String getLastModifiedFilePath() {
		String lastModifiedFileName = null;
		if(null == getDir().list() || getDir().list().length == 0)
		{
			lastModifiedFileName = null;
		}
		else
		{
				File[] files = getDir().listFiles();
				Arrays.sort( files, new Comparator<File>()
				{
				    public int compare(File a, File b)
				    {
				        return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
				    }
				});

				lastModifiedFileName = files[0].getName();
		}
		return lastModifiedFileName;
	}

	/**
	 * Sizes the two overlay image views to half the preview: left and right halves in landscape,
	 * top and bottom halves in portrait. In portrait the view ids are swapped, so
	 * leftFrameImageView always holds the frame for the first subject.
	 */
	private void setupFrames() {

		int width = mPreview.getPreviewWidth() / 2;
		int height = mPreview.getPreviewHeight() ;
		if (isLandscapeDeviceOrientation()) {
			width = mPreview.getPreviewWidth() / 2;
			height = mPreview.getPreviewHeight();

			leftFrameImageView = (ImageView) findViewById(R.id.leftFrameView);
			rightFrameImageView = (ImageView) findViewById(R.id.rightFrameView);

		} else if (isPortraitDeviceOrientation()) {
			width = mPreview.getPreviewWidth();
			height = mPreview.getPreviewHeight() / 2;

			leftFrameImageView = (ImageView) findViewById(R.id.rightFrameView);
			rightFrameImageView = (ImageView) findViewById(R.id.leftFrameView);
		}
		android.view.ViewGroup.LayoutParams params = leftFrameImageView.getLayoutParams();
		params.width = width;
		params.height = height;
		leftFrameImageView.setLayoutParams(params);

		params = rightFrameImageView.getLayoutParams();
		params.width = width;
		params.height = height;
		rightFrameImageView.setLayoutParams(params);
	  }

	/**
	 * Draws a light grey border 5 dp wide along the four edges of a transparent bitmap of the
	 * given size; half of each stroke falls outside the bitmap and is clipped.
	 */
	private Bitmap createFrame(int w,int h) {
		Bitmap bitmap  = Bitmap.createBitmap (w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint= new Paint();


        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(converToPt(5));
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.MITER);
        // draw the lines of the back image

        canvas.drawLine(0, 0, 0, h, paint);
        canvas.drawLine(0, 0, w, 0, paint);
        canvas.drawLine(w, 0, w, h, paint);
        canvas.drawLine( 0,h, w, h, paint);

        return bitmap;

	}
	/**
	 * Returns the overlay to its before-first-shot state: an outlined frame where the first
	 * subject goes and a dark filled half over the other side, with the focus marker in the first
	 * half.
	 */
	public void  resetFrames() {

		  int frameWidth = mPreview.getPreviewWidth() / 2;
		  int frameHeight = mPreview.getPreviewHeight();

		  if(isLandscapeDeviceOrientation()) {
			  frameWidth = mPreview.getPreviewWidth() / 2;
			  frameHeight = mPreview.getPreviewHeight();
		  } else if(isPortraitDeviceOrientation()) {
			  frameWidth = mPreview.getPreviewWidth();
			  frameHeight = mPreview.getPreviewHeight() / 2;
		  }
		  // Need to review the setupFrames/ resetFrames
		  setupFrames();

		  Bitmap leftRectangleFrameBitmap  = createFrame(frameWidth,frameHeight);
		  Bitmap rightDarkAlphaBitmap = Bitmap.createBitmap (frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
          Paint paint = new Paint();

          // The dark half lets the preview show through at alpha 157 when "show_transparent" is on
          // (the default), and is almost opaque at 254 otherwise.
          if(preferences.getBoolean("show_transparent", true)) {
         	 paint.setAlpha(157);
          } else {
         	 paint.setAlpha(254);
          }

		  Canvas canvas = new Canvas(rightDarkAlphaBitmap);
		  canvas.drawRect(0, 0, frameWidth, frameHeight, paint);

		  leftFrameImageView.setDrawingCacheEnabled(true);
          leftFrameImageView.setImageBitmap(Bitmap.createScaledBitmap(leftRectangleFrameBitmap, frameWidth, frameHeight, false));
		  rightFrameImageView.setDrawingCacheEnabled(true);
		  rightFrameImageView.setImageBitmap(Bitmap.createScaledBitmap(rightDarkAlphaBitmap, frameWidth, frameHeight, false));

		  spotView = (ImageView)findViewById(R.id.spotLeft);

		  // Right padding equal to one frame width pushes the focus marker into the first-shot
		  // half; after the first shot the callback moves it with left padding instead.
		  spotView.setPadding(0, 0, leftRectangleFrameBitmap.getWidth(), 0);
		  spotFocusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nofocus);
		  spotFocusBitmap = resize48pImageforButton(spotFocusBitmap);
		  spotView.setDrawingCacheEnabled(true);
		  spotView.setImageBitmap(spotFocusBitmap);
		  spotView.setVisibility(View.VISIBLE);

	}

	/**
	 * Writes the bitmap as a JPEG at quality 85 into the Temp directory under the given name, with
	 * no extension. The bitmap is recycled here, so callers must not draw or read it afterwards.
	 */
	public void saveTempImage(Bitmap bitmap,String pictureName) throws Exception	 {
	    File pictureFile = new File(getTempDataDir().getPath() + File.separator + pictureName);

	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
	    bitmap.recycle();

	    byte[] bitmapdata = bos.toByteArray();

	    FileOutputStream fos = new FileOutputStream(pictureFile);
	    fos.write(bitmapdata);
	    fos.close();

	}

	/**
	 * Receives the JPEG of the first shot, turns it into a translucent ghost of the first subject
	 * over the preview, saves the full picture as "leftSide", then restarts the preview for the
	 * second shot.
	 */
	Camera.PictureCallback firstShotCallBack = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// A null picture buffer ends the callback at once, leaving the shutter disabled and
			// the frames as they were.
			if(data == null) {
				return;
			}
			try {
				// The picture is decoded, recompressed as JPEG at quality 85 and decoded again, so
				// mBitmap holds the quality-85 version; if that throws, it waits half a second and
				// tries the plain decode once more.
				mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
				byte[] compressedData = bos.toByteArray();
				mBitmap = BitmapFactory.decodeByteArray(compressedData, 0, compressedData.length);
			} catch(Exception e) {
				// retry the plain decode after a short pause
				try {
					Thread.sleep(500);
					mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}

			// If both decodes failed, the activity ends through the critical alert instead of
			// continuing with no first picture.
			if(mBitmap == null) {
				finishAppWithCriticalAlert("Clone Camera Auto", text(R.string.failed_taking_pictures));
				return;
			}

			// front camera pictures are mirrored
			if(isFrontCameraInUse()) {
				// Scaling x by -1 mirrors the picture horizontally, so the saved image matches the
				// mirrored front-camera preview.
				Matrix mirrorMatrix = new Matrix();
				mirrorMatrix.postScale(-1f, 1f);
				mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), mirrorMatrix, true);
			}

			int pictureFrameWidth;
			int pictureFrameHeight;
			int previewFrameWidth;
			int previewFrameHeight;
			Rect srcRect;
			Rect dstRect;
			// Landscape takes the left half of the picture, so a 2048×1536 picture gives a
			// 1024×1536 frame. Portrait takes the lower half, rows 768 to 1536 of the same
			// picture, and draws it into a 2048×768 frame starting at the top.
			if(isLandscapeDeviceOrientation()) {
				pictureFrameWidth = mPreview.getPictureWidth() / 2;
				pictureFrameHeight = mPreview.getPictureHeight();
				previewFrameWidth = mPreview.getPreviewWidth() / 2;
				previewFrameHeight = mPreview.getPreviewHeight();
				srcRect = new Rect(0, 0, pictureFrameWidth, pictureFrameHeight);
				dstRect = srcRect;
			} else {
				pictureFrameWidth = mPreview.getPictureWidth();
				pictureFrameHeight = mPreview.getPictureHeight() / 2;
				previewFrameWidth = mPreview.getPreviewWidth();
				previewFrameHeight = mPreview.getPreviewHeight() / 2;
				// in portrait the first subject is on the lower half of the picture
				srcRect = new Rect(0, pictureFrameHeight, pictureFrameWidth, pictureFrameHeight * 2);
				dstRect = new Rect(0, 0, pictureFrameWidth, pictureFrameHeight);
			}

			// semi-transparent copy of the first shot, shown over the preview
			Bitmap targetBitmap = Bitmap.createBitmap(pictureFrameWidth, pictureFrameHeight, Bitmap.Config.ARGB_8888);
			Paint paint = new Paint();
			// Alpha 170 of 255 makes the ghost about two-thirds opaque, so the live preview stays
			// visible behind it for lining up the second shot.
			paint.setAlpha(170);
			Canvas canvas = new Canvas(targetBitmap);
			canvas.drawBitmap(mBitmap, srcRect, dstRect, paint);

			Matrix matrix = new Matrix();
			matrix.postScale(1f, 1f);
			Bitmap croppedBitmap = Bitmap.createBitmap(targetBitmap, 0, 0, pictureFrameWidth, pictureFrameHeight, matrix, true);
			targetBitmap.recycle();

			leftFrameImageView.setDrawingCacheEnabled(true);
			leftFrameImageView.setImageBitmap(Bitmap.createScaledBitmap(croppedBitmap, pictureFrameWidth, pictureFrameHeight, false));

			Bitmap rightRectangleFrameBitmap = createFrame(previewFrameWidth, previewFrameHeight);
			rightFrameImageView.setDrawingCacheEnabled(true);
			rightFrameImageView.setImageBitmap(Bitmap.createScaledBitmap(rightRectangleFrameBitmap, previewFrameWidth, previewFrameHeight, false));

			// Left padding of one frame width moves the focus marker into the half where the
			// second subject goes.
			spotView.setPadding(rightRectangleFrameBitmap.getWidth(), 0, 0, 0);
			spotFocusBitmap = resize48pImageforButton(BitmapFactory.decodeResource(getResources(), R.drawable.nofocus));
			spotView.setDrawingCacheEnabled(true);
			spotView.setImageBitmap(spotFocusBitmap);
			spotView.setVisibility(View.VISIBLE);

			try {
				// A failed save only logs and shows a toast; the flow continues to the second
				// shot.
				saveTempImage(mBitmap, "leftSide");
			} catch (Exception e) {
				Log.d("br.doubleme", "FileleftSidenot saved: " + e.getMessage());
				Toast.makeText(MakePhotoActivity.this, getResources().getString(R.string.Image_could_not_be_saved__Please_check_your_storage_device), Toast.LENGTH_LONG).show();
			}

			rightRectangleFrameBitmap.recycle();
			croppedBitmap.recycle();
			targetBitmap.recycle();
			mBitmap.recycle();

			// takePicture stops the preview, so it has to be restarted here before the second shot
			// can be framed.
			CameraService.startPreview();
			showSecondShotTips();

			// Without a timer the shutter is unlocked for the user's second press; with a timer
			// the second shot starts by itself after another countdown.
			if(selfTimerMillis == 0) {
				setShutterButtonEnabled(true);
			}
			if(selfTimerMillis > 0) {
				new SecondShotAsyncTask().execute();
			}
		}

		// Three tips are scheduled, at 0 ms and then two at 4000 ms, each by its own timer; only
		// the latest timer is kept in countDownTimer.
		private void showSecondShotTips() {
			if(isShowTips()) {
				showLongToast(text(R.string.Do_not_move_the_camera), 0);
				showLongToast(text(R.string.Place_the_subject_on_the_right_frame), 4000);
				showLongToast(text(R.string.and_take_the_second_shot), 4000);
			}
		}
	};

	/**
	 * Takes the first picture once autofocus finishes, whether or not focusing succeeded; the
	 * empty shutter callback is still passed to takePicture.
	 */
	class FirstShotAutoFocusCallback implements Camera.AutoFocusCallback {
	  ShutterCallback shutterCallback = new ShutterCallback(){public void onShutter(){}};

	  public void onAutoFocus(boolean success, Camera camera) {
		  camera.takePicture(shutterCallback, null, firstShotCallBack);
	    }
	 }

	/**
	 * Takes the second picture after autofocus and hands it to PhotoHandlerFullStitchJavaCV
	 * together with mBitmap and this activity.
	 */
	class SecondShotAutoFocusCallback implements Camera.AutoFocusCallback {
	  ShutterCallback shutterCallback = new ShutterCallback(){public void onShutter(){}};

	  public void onAutoFocus(boolean success, Camera camera) {
		  camera.takePicture(shutterCallback, null, new PhotoHandlerFullStitchJavaCV(getApplicationContext(), mBitmap,MakePhotoActivity.this));

	    }
	 }

	/**
	 * Starts autofocus, which leads to firstShotCallBack, and hides the mode controls until the
	 * pair is finished or undone. It also records whether the pair is portrait and counts the
	 * shot.
	 */
	private void takeFirstShot() {
		CameraService.getInstance().autoFocus(new FirstShotAutoFocusCallback());
      setCameraFacingButtonEnabled(false);
      setFlashControlButtonEnabled(false);
      setPreferencesButtonEnabled(false);
      setSelftimerButtonEnabled(false);
	  setGalleryButtonEnabled(false);
      if(isPortraitDeviceOrientation())
      {
    	  portraitShot = true;

      } else {
    	  portraitShot = false;
      }
      // Setting shotCount to 1 tells the next shutter press and onBackPressed that a first shot
      // exists.
      shotCount++;
      numberOfShotsBySession++;
	}

	/**
	 * Resets shotCount before the picture arrives, so the next press starts a new pair whatever
	 * the stitch result is.
	 */
	private void takeSecondShot() {
		CameraService.getInstance().autoFocus( new MakePhotoActivity.SecondShotAutoFocusCallback() );
		shotCount = 0;
	}

	/**
	 * Runs the first-shot countdown: onPreExecute places the counter text over the first half,
	 * doInBackground blocks for the timer length, and onPostExecute fires the first shot on the UI
	 * thread.
	 */
	public class FirstShotAsyncTask extends AsyncTask <Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
				selfTimerCounterText  = (TextView)findViewById(R.id.selfTimerCounter);
	            selfTimerCounterText.setPadding(0, 0, mPreview.getWidth()/2, 0);
	            cleanTipMessages();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void unused) {
            setFocusedSpot();
            takeFirstShot();
        }

		@Override
		protected Void doInBackground(Void... params) {
			showCounterOSD();
			// If the activity paused during the countdown, cancel(true) stops onPostExecute from
			// being called, so no shot is taken.
			if(systemStatus.equals("PAUSED")) {
				cancel(true);
			}

			return null;
		}
    }

	/**
	 * Same countdown as FirstShotAsyncTask, but the counter is padded into the second half and the
	 * second shot is taken at the end; it reuses the counter view that FirstShotAsyncTask looked
	 * up.
	 */
	public class SecondShotAsyncTask extends AsyncTask <Void, Integer, Void> {

        @Override
        protected void onPreExecute() {

					selfTimerCounterText.setPadding(mPreview.getWidth()/2, 0, 0, 0);
	            cleanTipMessages();
	            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void unused) {
            setFocusedSpot();
            takeSecondShot();
        }

		@Override
		protected Void doInBackground(Void... params) {
			showCounterOSD();
			if(systemStatus.equals("PAUSED")) {
				cancel(true);
			}
			return null;
		}
    }
	/**
	 * Swaps the marker to the focused icon just before autofocus starts; resetFrames and
	 * firstShotCallBack switch it back to the unfocused icon.
	 */
	private void setFocusedSpot() {
		spotFocusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.focus);
		spotFocusBitmap = resize48pImageforButton(spotFocusBitmap);
	    spotView.setDrawingCacheEnabled(true);
	    spotView.setImageBitmap(spotFocusBitmap);
	    spotView.setVisibility(View.VISIBLE);
	}

	/**
	 * Back after the first shot undoes it: the frames are reset, tips come back and the controls
	 * are re-enabled, so the user can redo the first shot. In any other state it shows a loaded
	 * interstitial and leaves. Ignored while a timed shot is running.
	 */
	@Override
	public void onBackPressed() {
		if(backButtonEnabled) {
				cleanTipMessages();
				if(shotCount==1) {
					resetFrames();
				    showFirstShotTips();
					    setCameraFacingButtonEnabled(true);
					    setFlashControlButtonEnabled(true);
					    checkGalleryButtonVisibility();
					    setPreferencesButtonEnabled(true);
					    setSelftimerButtonEnabled(true);
					shotCount = 0;
				} else {
					if(interstitialAdReady)	{
		         		interstitial.show();
		         	}
					 super.onBackPressed();
				}
		 }
	}

	/**
	 * Stops the latest pending tip timer and hides the view of every toast created so far; the
	 * list itself is never cleared.
	 */
	private void cleanTipMessages() {
		if(countDownTimer != null)  {
			   countDownTimer.cancel();
		   }
		   if(tipMessages != null)  {
			   for(Toast tipMessage : tipMessages)  {
				   tipMessage.getView().setVisibility(View.GONE);
			   }
		   }
	}

	/**
	 * Releases the camera and marks the activity paused, which stops any running countdown. In
	 * timer mode it also restores the full UI and drops a half-taken pair, because the countdown
	 * task will not fire its shot any more.
	 */
	@Override
	protected void onPause() {
		CameraService.destroy();
		systemStatus = "PAUSED";
		cleanTipMessages();
		if(selfTimerButtonCount > 0) {
			if(selfTimerCounterText != null)
				selfTimerCounterText.setText("");

			showAllButtons();
			resetFrames();
    		setShutterButtonEnabled(true);
    		setCameraFacingButtonEnabled(true);
    		setFlashControlButtonEnabled(true);
    		setPreferencesButtonEnabled(true);
    		setSelftimerButtonEnabled(true);
    		checkGalleryButtonVisibility();
    		setBackButtonEnabled(true);
    		cleanTipMessages();
    		shotCount = 0;
		}
		super.onPause();
	}

	/**
	 * Releases the camera and disposes the billing helper; an IllegalArgumentException from
	 * dispose is only logged.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		 CameraService.destroy();
		 cleanTipMessages();

		 if (mHelper != null)
		    {
		        try
		        {
		            mHelper.dispose();
		        }
		        catch (IllegalArgumentException ex)
		        {
		            ex.printStackTrace();
		        }
		    }

		 mHelper = null;
	}

	/**
	 * Skipped after a fatal error. Otherwise it rebuilds the preview for the current camera, syncs
	 * the button visibility with the camera's abilities, resets the frames and sets the status to
	 * "ACTIVE" so timer tasks can run.
	 */
	@Override
	protected void onResume() {

				if(!fataError) {
				FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
				preview.removeAllViews();
				mPreview = new CameraPreview(MakePhotoActivity.this, MakePhotoActivity.this.getWindow());
				preview.addView(mPreview);
				setupAdMob();


				checkGalleryButtonVisibility();
				selfTimerButton.setVisibility(View.VISIBLE);
				if(isFrontCameraInUse())
                {
                	 flashControlButton.setVisibility(View.GONE);
                	 cameraFacingCount = 1;
                }

				if(MakePhotoActivity.this.hasFlashControls() == false && flashControlButton != null) {
                	flashControlButton.setVisibility(View.GONE);
                }

				if(!MakePhotoActivity.this.hasFrontCamera() && cameraFacingButton != null)	{
					cameraFacingButton.setVisibility(View.GONE);
				}

			    resetFrames();
			    systemStatus="ACTIVE";

			    // Reloads the shot counter from its file and mirrors it into preferences, so the
			    // allowance check below uses the current count.
			    freeVersionShotCounter = getShotCountingFromFile();
			    Editor editor = preferences.edit();
			    editor.putInt("NUMBER_OF_SHOTS_FREE_VERSIONS",freeVersionShotCounter);
			    editor.commit();

			    if(shotCount < 1) {
			    	 if(TRIAL_VERSION) isShowTips();
			    	 showFirstShotTips();

			    }

			    // Once the counter reaches the allowance, for example 21 shots out of 21, the
			    // expired marker file is created.
			    if(freeVersionShotCounter >= NUMBER_OF_SHOTS_AVAILABLE_FREE_VERSIONS) {
				 createExpiredVersionFile();
			}

			if(TRIAL_VERSION && !expiredVersionFileExists()) {

			}



		    // setupOrientation runs last, after resetFrames, and applies a changed orientation
		    // preference only when no first shot is pending.
		    setupOrientation();
		}

	  super.onResume();
	}

	/**
	 * Shows the interstitial only when it has loaded, at least one shot was taken this session,
	 * the stored counter is even, and no shot pair is in progress.
	 */
	private void showInterstitial()	 {
		if(interstitialAdReady) {
			if(numberOfShotsBySession > 0  && freeVersionShotCounter%2 == 0) {
				if (shotCount == 0 && !shotStarted) {
					interstitial.show();
				}
			}
		}
	}

	/**
	 * Sizes the preview holder and the overlay container to the preview size so the frames line up
	 * with the camera image. Does nothing until the preview layout is shown.
	 */
	public void setLayoutParameters()	 {

		FrameLayout preview = (FrameLayout)findViewById(R.id.cameraPreview);
		if(preview != null){
			if(preview.isShown()) {

					 	android.view.ViewGroup.LayoutParams params = preview.getLayoutParams();
						params.width = mPreview.getPreviewWidth();
						params.height = mPreview.getPreviewHeight();
						preview.setLayoutParams(params);

						container = (RelativeLayout)findViewById(R.id.frameContainer);
						params = container.getLayoutParams();
						params.width = mPreview.getPreviewWidth();
						params.height = mPreview.getPreviewHeight();
						container.setLayoutParams(params);

						setupAdMob();

				}
		}
	}

	/**
	 * Schedules the first-shot tips at 2000 ms and 4000 ms when "show_tips" is on, which is the
	 * default.
	 */
	private void showFirstShotTips() {
		if(isShowTips())
		{
			showLongToast(text(R.string.Place_the_subject_on_the_left_frame),2000);
			showLongToast(text(R.string.and_take_the_first_shot),4000);
		}
	}

	private boolean isShowTips() {
		return preferences.getBoolean("show_tips", true);
	}


	/**
	 * Both orientation checks read the same preference, which defaults to "landscape"; any other
	 * stored value makes both return false.
	 */
	public boolean isLandscapeDeviceOrientation()	 {
		return (preferences.getString("orientation", "landscape").equals("landscape")) ? true : false;
	}

	public boolean isPortraitDeviceOrientation()	 {
		return (preferences.getString("orientation", "landscape").equals("portrait")) ? true : false;
	}

	// Shows the self-timer countdown and blocks the calling thread for the timer duration
	private void showCounterOSD()	 {
		new Thread() {
			private int remaining = selfTimerMillis;
			private MediaPlayer mediaPlayer;
			@Override
			public void run()  {
				  final AudioManager audioManager = ((AudioManager)getSystemService(Context.AUDIO_SERVICE));
					 // The timer sound is created only when audio focus is granted; otherwise an
					 // empty MediaPlayer is used so the calls below need no null checks.
					 int result = audioManager.requestAudioFocus(null,  AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN );
					 if( result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED )  {
						    mediaPlayer = MediaPlayer.create(MakePhotoActivity.this, R.raw.cameratimer);
						    mediaPlayer.setLooping(false);
						} else  {
							 mediaPlayer = new MediaPlayer();
						}
					 	setVolumeControlStream(AudioManager.STREAM_SYSTEM);
						// The loop runs from selfTimerMillis down to 0 in 1000 ms steps: for 5000
						// it shows 5, 4, 3, 2, 1 and then clears the text, six passes in all. It
						// stops early if the activity pauses.
						while(remaining >= 0 && systemStatus.equals("ACTIVE")) {
					    runOnUiThread(new Runnable() {
					    	@Override
					        public void run() {

				            	// In vibrate or silent ringer mode the tick is muted but the
				            	// countdown text still runs.
				            	if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE || audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
				            	{
				            		 mediaPlayer.setVolume(0.0f, 0.0f);
				            	}

					    	 	if(remaining > 0) {
					    	 		mediaPlayer.start();
					    	 		selfTimerCounterText.setText(String.valueOf(remaining/1000));
					    	 	} else  {
					    	 		selfTimerCounterText.setText("");
					    	 		 mediaPlayer.setLooping(false);
					    	 	}
					    	 	// remaining is decremented inside the UI runnable, so the loop
					    	 	// check on this thread sees the new value only after the posted
					    	 	// runnable has run.
					    	 	remaining = remaining - 1000;
					        }
					    });

					    SystemClock.sleep(1000);
					}
					// The player is released and audio focus returned on the UI thread, after the
					// last tick that was posted there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mediaPlayer.release();
							audioManager.abandonAudioFocus(null);
						}
					});
					super.run();
				}
			}.start();
		SystemClock.sleep(selfTimerMillis);
	}

	/**
	 * Asks the media scanner to index the stitched file so it appears in gallery apps; does
	 * nothing until setFinalBitmapPath has set a path.
	 */
	public void addPictureToGalery() {
		if(finalBitmapPath != null) {
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    	File f = new File(finalBitmapPath);
	    	Uri contentUri = Uri.fromFile(f);
			mediaScanIntent.setData(contentUri);
			this.sendBroadcast(mediaScanIntent);
		}
	}

	public void setFinalBitmapPath(String finalBitmapPath) {
		this.finalBitmapPath = finalBitmapPath;
	}

	/**
	 * Ends a shot pair and unlocks the UI. With a result path it opens the result through
	 * MediaGalleryTools and refreshes the gallery thumbnail; without one it resets the frames and
	 * restarts the camera preview so the user can try again.
	 */
	public void finishShot() {
		shotStarted = false;
		setShutterButtonEnabled(true);
		setBackButtonEnabled(true);

		showAllButtons();

		if(finalBitmapPath != null) {

			String loadingMessage = text(R.string.loading_gallery);
			MediaGalleryTools galleryTools = new MediaGalleryTools(this, finalBitmapPath, loadingMessage);
			galleryTools.startScan();

			checkGalleryButtonVisibility();
			resetFrames();

			cleanTipMessages();
		} else {
			resetFrames();

			cleanTipMessages();
		    CameraService.startPreview();

			}
	  }

	/**
	 * Temp lives in the app's private data directory taken from the package info; it throws if the
	 * package cannot be looked up.
	 */
	public File getTempDataDir() throws Exception {
		String sdDir = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0 ).applicationInfo.dataDir;
	    return new File(sdDir, "Temp");
	}

	/**
	 * Output folder inside the public Pictures directory; the gallery button and the thumbnail
	 * read from here.
	 */
	public File getDir() {
		File sdDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	    return new File(sdDir, "Clone Camera Auto");
	}

	/**
	 * Overrides Context.getDataDir to return the external storage root, which is where the counter
	 * and expired files are placed.
	 */
	@Override
	public File getDataDir() {
		File sdDir = Environment.getExternalStorageDirectory();
	    return sdDir;
	}

	/**
	 * Returns a new bitmap rotated by the given degrees around the source bounds; a null input is
	 * returned as null.
	 */
	public Bitmap rotateBitmap(Bitmap bitmap, int degress)	 {
		if (bitmap != null) {
	        Matrix m = new Matrix();
	        m.postRotate(degress);
	        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
	                bitmap.getHeight(), m, true);
	        return bitmap;
	    }
		return bitmap;
	}

	public void setShutterButtonEnabled(boolean enable) {
		shutterButton.setEnabled(enable);
	}

	/**
	 * These setters hide as well as disable, using INVISIBLE so the other controls keep their
	 * places.
	 */
	public void setGalleryButtonEnabled(boolean enable) {
		galleryButton.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
		galleryButton.setEnabled(enable);

	}

	/**
	 * Does nothing on a camera without flash controls, so a hidden flash button is never made
	 * visible by the shot flow.
	 */
	public void setFlashControlButtonEnabled(boolean enable) {
		if(this.hasFlashControls())  {
			flashControlButton.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
			flashControlButton.setEnabled(enable);
		}
	}

	public void setCameraFacingButtonEnabled(boolean enable) {
		if(hasFrontCamera())  {
			cameraFacingButton.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
			cameraFacingButton.setEnabled(enable);
		}
	}

	public void setSelftimerButtonEnabled(boolean enable) {
		selfTimerButton.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
		selfTimerButton.setEnabled(enable);
	}

	private void setBackButtonEnabled(boolean enable) {
		backButtonEnabled = enable;
	}

	private  void setPreferencesButtonEnabled(boolean enable) {
		preferencesButton.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
		preferencesButton.setEnabled(enable);
	}

	/**
	 * Compares the camera id recorded by CameraService with the front-facing constant.
	 */
	public boolean isFrontCameraInUse() {
		return (CameraService.CAMERA_IN_USE==Camera.CameraInfo.CAMERA_FACING_FRONT) ? true : false;
	}
	public boolean isPortraitShot() {
		return portraitShot;
	}

	public boolean isLandscapeShot() {
		return portraitShot ? false : true ;
	}

	private boolean hasFrontCamera() {
		return CameraService.hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	public SharedPreferences getPreferences() {
		return preferences;
	}

	/**
	 * Stores a resolution string; onCreate passes it to the preview on the next launch.
	 */
	public void setCameraResolutionPreference(String size) {
		Editor editor = preferences.edit();
		editor.putString("resolution", size);
		editor.commit();

	}

	/**
	 * Disables the shutter and hides all other controls; the back button is handled separately
	 * through setBackButtonEnabled.
	 */
	private void hideAllButtons()	 {
		setShutterButtonEnabled(false);
		setGalleryButtonEnabled(false);
		setFlashControlButtonEnabled(false);
		setCameraFacingButtonEnabled(false);
		setSelftimerButtonEnabled(false);
		setPreferencesButtonEnabled(false);
	}

	/**
	 * Re-enables the controls, but shows flash and facing buttons only when the camera supports
	 * them, and the gallery button only when files exist.
	 */
	private void showAllButtons()	 {
		setShutterButtonEnabled(true) ;
		setSelftimerButtonEnabled(true);
		setPreferencesButtonEnabled(true);
		checkGalleryButtonVisibility();
		if(this.hasFlashControls())  {
			setFlashControlButtonEnabled(true);
		}
		if(hasFrontCamera())  {
			setCameraFacingButtonEnabled(true);
		}

	}

	/**
	 * Marks a fatal error, releases the camera and shows a modal alert whose OK button finishes
	 * the activity; the caller continues until the user presses OK.
	 */
	public void finishAppWithCriticalAlert(String title, String message) {
		fataError=true;
		cleanTipMessages();
		 CameraService.destroy();

		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()  {
	            public void onClick(DialogInterface dialog, int id)  {
	                 MakePhotoActivity.this.finish();
	            }
	        });

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Offers the upgrade in trial mode only. The dialog is built once and reused, and it is not
	 * shown again while it is already visible.
	 */
	public void checkBuyApp() 		{

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(text(R.string.remove_ads));
		builder.setMessage(text(R.string.would_you_like_to_remove_ads));
		builder.setIcon(R.drawable.ic_launcher);

		builder.setPositiveButton(getResources().getString(R.string.Yes_Upgrade), new DialogInterface.OnClickListener()
		{
	            public void onClick(DialogInterface dialog, int id)
	            {
	            	// Starts the purchase with request code 10001; the result comes back through
	            	// onActivityResult to the helper, which then calls mPurchaseFinishedListener.
	            	try {
	            		mHelper.launchPurchaseFlow(MakePhotoActivity.this, "full.version.managed", 10001,
	            				mPurchaseFinishedListener, "");
	            	} catch(IllegalStateException e) {
	            		finishAppWithCriticalAlert("Clone Camera Auto", text(R.string.billing_exception));
	            		e.printStackTrace();
	            	} catch(Exception e) {
	            		showMessage(text(R.string.billing_exception));
	            	}
	            	// The controls stay disabled and the camera released until the purchase
	            	// listener runs.
	            	cameraFacingButton.setEnabled(false);
	            	preferencesButton.setEnabled(false);
	            	flashControlButton.setEnabled(false);
	            	shutterButton.setEnabled(false);
	            	galleryButton.setEnabled(false);
	            	CameraService.destroy();
	            }
	        });

		builder.setNegativeButton(text(R.string.No_thanks), new DialogInterface.OnClickListener()
		{
	            public void onClick(DialogInterface dialog, int id)
	            {
	            	// Declining re-enables the controls that the offer disabled.
	            	cameraFacingButton.setEnabled(true);
	            	preferencesButton.setEnabled(true);
	            	flashControlButton.setEnabled(true);
	            	shutterButton.setEnabled(true);
	            	galleryButton.setEnabled(true);
	                dialog.dismiss();
	            }
	        });

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        public void onCancel(DialogInterface dialog) {
	            dialog.dismiss();
	        }
		});

		if(TRIAL_VERSION)	{
			if(trialVersionAlert == null) {
				trialVersionAlert = builder.create();
			}
			cleanTipMessages();
			if(!trialVersionAlert.isShowing()) {
				trialVersionAlert.show();
			}

		}

	}

	/**
	 * Creates the billing helper and starts its asynchronous setup; only a successful setup goes
	 * on to query the inventory, and a failed setup leaves the trial state unchanged.
	 */
	private void initiateBilling() {
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// Start setup. This is asynchronous and the specified listener will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
			      if (result.isSuccess()) {
			            // IAB is fully set up. Now, let's get an inventory of stuff we own.
			            mHelper.queryInventoryAsync(mGotInventoryListener);
			        }
			    }
		});
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Syncs the stored trial flag with what the store reports. A purchase state of 0 counts as
		// owning the full version. When the result differs from the in-memory flag, the user is
		// asked to restart so ads and limits match the new state.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				// handle error here
			} else if (inventory.hasPurchase("full.version.managed") && inventory.getPurchase("full.version.managed").getPurchaseState() == 0) {
				Editor editor = preferences.edit();
				editor.putBoolean("trialVersion", false);
				editor.commit();

				if(trialVersionAlert != null && trialVersionAlert.isShowing())
					trialVersionAlert.dismiss();

				// TRIAL_VERSION is true at this point whenever the stored flag was still true, so
				// the first check after a purchase leads to the restart prompt.
				if(TRIAL_VERSION) { //is true because the trial version start as true
					TRIAL_VERSION = false;
					showMessageAndRestartApp(text(R.string.you_have_the_full_version));
				}

				TRIAL_VERSION = false; //Flag to Ad view
			} else { // not full version
				Editor editor = preferences.edit();
				editor.putBoolean("trialVersion", true);
				editor.commit();

				if(!expiredVersionFileExists()) {
				}
				if(!TRIAL_VERSION) { // change from false to true
					TRIAL_VERSION=true;
					showMessageAndRestartApp(text(R.string.you_do_not_have_the_full_version));
				}

				TRIAL_VERSION = true; //Flag to Ad view
			}
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    // A failed purchase with response -1005, which the code treats as a user cancel, just
	    // falls through to re-enabling the buttons; other failures end the activity. Buying the
	    // full-version item stores the flag and asks the user to restart.
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	        if (result.isFailure()) {
	        	if(result.getResponse()==-1005) // user cancels billing: the buttons come back below
	        	{
	        	} else {
					finishAppWithCriticalAlert("Clone Camera Auto", text(R.string.billing_exception));
				}
	        } else  if (purchase.getSku().equals("full.version.managed")) {

				if(trialVersionAlert != null && trialVersionAlert.isShowing())
					trialVersionAlert.dismiss();

				TRIAL_VERSION = false;

				Editor editor = preferences.edit();
				editor.putBoolean("trialVersion", false);
				editor.commit();

				// The camera is released and fataError set, so a resume before the restart does
				// not rebuild the preview.
				CameraService.destroy();
				fataError = true;

				cleanTipMessages();
				showMessageAndRestartApp(text(R.string.you_have_the_full_version));
	        }

			//Enable all buttons in the main activity
        	cameraFacingButton.setEnabled(true);
        	preferencesButton.setEnabled(true);
        	flashControlButton.setEnabled(true);
        	shutterButton.setEnabled(true);
        	galleryButton.setEnabled(true);
	    }
	};


	/**
	 * Shows a modal message; OK finishes the activity, waits half a second on the UI thread and
	 * starts it again with the same intent, while cancelling just finishes. The intent is read
	 * before finish so the restart uses the original launch intent.
	 */
	private  void showMessageAndRestartApp(String message) {
		cleanTipMessages();
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Clone Camera Auto");
		builder.setMessage(message);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()  {
	            public void onClick(DialogInterface dialog, int id)  {
	            	final Intent intent = getIntent();
	            	MakePhotoActivity.this.finish();
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	               startActivity(intent);
	            }
	        });

		builder.setOnCancelListener(  new DialogInterface.OnCancelListener() {
		     public void onCancel(DialogInterface dialog) {
		          MakePhotoActivity.this.finish();
		     }
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Plain message dialog that only closes itself; used for billing errors that should not end
	 * the app.
	 */
	private  void showMessage(String message) {
		cleanTipMessages();
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Clone Camera Auto");
		builder.setMessage(message);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()  {
	            public void onClick(DialogInterface dialog, int id)  {
	            	dialog.dismiss();
	            }
	        });

		builder.setOnCancelListener(  new DialogInterface.OnCancelListener() {
		     public void onCancel(DialogInterface dialog) {
		    	 dialog.cancel();
		     }
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Queries the inventory and then consumes the full-version purchase through
	 * mReceivedInventoryListener.
	 */
	public void consumeItem()  {
         mHelper.queryInventoryAsync(mReceivedInventoryListener);
	 }

	IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		   public void onQueryInventoryFinished(IabResult result, Inventory inventory)  {
       	  if (result.isFailure()) {
				finishAppWithCriticalAlert("Clone Camera Auto", text(R.string.billing_exception));
           } else {
        		   mHelper.consumeAsync(inventory.getPurchase("full.version.managed"), mConsumeFinishedListener);
           }
       }
   };

   /**
    * A successful consume dismisses the upgrade dialog and stores the full-version flag; a failure
    * ends the activity.
    */
   IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
       public void onConsumeFinished(Purchase purchase, IabResult result) {
           if (result.isSuccess()) {
        	   if(trialVersionAlert != null && trialVersionAlert.isShowing())
        		   trialVersionAlert.dismiss();

        		   	Editor editor = preferences.edit();
    			   	editor.putBoolean("trialVersion", false);
    			   	editor.commit();

           } else {
				finishAppWithCriticalAlert("Clone Camera Auto", text(R.string.billing_exception));
           }
       }
   };

    /**
     * Returns the shot count stored in the control file, creating the file with "0" first when it
     * does not exist. An empty file or I/O errors give 0, while a non-numeric first line throws
     * NumberFormatException, which is not caught here.
     */
    public int getShotCountingFromFile() {
		BufferedReader br = null;
		int shot = 0;
		try {
			if(!shotControlFileExists()) {
				File file = new File(getShotControlFilePath());
				file.getParentFile().mkdirs();
				file.createNewFile();
				String value = "0";

				FileWriter fw = new FileWriter(getShotControlFilePath());
				BufferedWriter bw = new BufferedWriter(fw);
				bw.write(value);
				bw.close();
			}

			br = new BufferedReader(new FileReader(getShotControlFilePath()));
		    String line = br.readLine();
		    if(line != null && !line.isEmpty()) {
		    	shot = Integer.valueOf(line);
		    }
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		} finally {
			if (br != null)
				try {
					br.close();
				} catch (IOException e3) {
					e3.printStackTrace();
				}
		}
		return shot;
	}

	/**
	 * Overwrites the counter with the given value, but only if the control file already exists;
	 * I/O errors are only logged.
	 */
	public void updateShotCountingInFile(int shotCount)	 {
		try {
			if(shotControlFileExists()) {
				FileWriter fw = new FileWriter(getShotControlFilePath());
				String value = String.valueOf(shotCount);
				BufferedWriter bw = new BufferedWriter(fw);
				bw.write(value);
				bw.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts dp to pixels rounded to the nearest integer: 5 dp at density 1.5 gives 7.5 + 0.5 =
	 * 8 pixels.
	 */
	public int converToPt(int dp) {
	  final float scale = getResources().getDisplayMetrics().density;
	  int pt = (int) (dp * scale + 0.5f);
	  return pt;
	}

	 /**
	  * Billing results must be passed to the helper first; only request codes it does not handle
	  * go to the default handling.
	  */
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        // Pass on the activity result to the helper for handling
	        if (!mHelper.handleActivityResult(requestCode, resultCode, data))
	        {
	            super.onActivityResult(requestCode, resultCode, data);
	        }
	    }

	 @Override
	    protected void onStart() {
	        super.onStart();
	        EasyTracker.getInstance(this).activityStart(this);
	    }

	    /**
	     * Stopping releases the camera as well as ending the analytics session, so the camera is
	     * never held while the activity is not visible.
	     */
	    @Override
	    public void onStop() {
	        super.onStop();
	        EasyTracker.getInstance(this).activityStop(this);
	        CameraService.destroy();
	    }

		@Override
		public void onDismissScreen(Ad ad) {

		}

		@Override
		public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {

		}

		/**
		 * Shows the interstitial again when the user leaves the app through it, in trial mode
		 * only.
		 */
		@Override
		public void onLeaveApplication(Ad ad) {
			if(interstitial != null && TRIAL_VERSION && ad == interstitial)	{
				interstitial.show();
			}
		}

		@Override
		public void onPresentScreen(Ad ad) {

		}

		/**
		 * Marks the interstitial ready when it is the ad that loaded. It is shown at once only on
		 * an idle screen when the stored counter is 0; otherwise the close-ad button is revealed,
		 * which opens the upgrade offer.
		 */
		@Override
		public void onReceiveAd(Ad ad) {
			if(interstitial != null && TRIAL_VERSION && ad == interstitial)	{
				interstitialAdReady = true;
			}

			if(interstitialAdReady && !shotStarted && freeVersionShotCounter == 0 && interstitial != null)		{
				interstitial.show();
			} else {
				closeAdButton.setVisibility(View.VISIBLE);
			}
		}
}
