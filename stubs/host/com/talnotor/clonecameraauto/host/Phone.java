/* The start, in Robolectric: plays the phone and the person. It sets up the device (back and front camera with flash,
   the SD card mounted unless -Dsdcard=removed, the timer sound, the media provider; PhoneCamera takes the photos),
   launches MakePhotoActivity, then does each step of -Dtaps, letting focus, timers and background work finish after
   each. A step prints one line and writes target/phone/NN-step.png, with the pictures saved by it beside it. */
package com.talnotor.clonecameraauto.host;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.TwoStatePreference;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.os.BackgroundThread;
import com.talnotor.clonecameraauto.MakePhotoActivity;
import com.talnotor.clonecameraauto.R;

@RunWith(RobolectricTestRunner.class)
public class Phone {

	private static final String[] BUTTONS = {"shutter", "gallery", "flash", "cameraFacing", "selfTimer", "preferences", "closeAd"};

	private Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<ActivityController<? extends Activity>>();
	private File out = new File("target/phone");
	private Set<String> pictures = new HashSet<String>();
	private int toastsSeen;

	/** Back camera with flash, front camera without, the SD card, the timer sound; returns the media provider. */
	public static MediaProvider setUpDevice(boolean sdCardMounted) {
		for(int facing = 0; facing < 2; facing++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
		Camera front = Camera.open(1);
		Camera.Parameters parameters = front.getParameters();
		// Removing both flash keys makes the front camera report no flash mode, while the back
		// camera keeps whatever parameters ShadowCamera gives by default.
		parameters.remove("flash-mode-values");
		parameters.remove("flash-mode");
		front.setParameters(parameters);
		front.release();
		ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packageManager.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		packageManager.setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
		packageManager.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		ShadowEnvironment.setExternalStorageState(sdCardMounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.talnotor.clonecameraauto/" + R.raw.cameratimer),
				new ShadowMediaPlayer.MediaInfo(300, 0));
		return Robolectric.setupContentProvider(MediaProvider.class, "media");
	}

	/** Lets focus, timers and background work finish. */
	public static void settle() throws InterruptedException {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Each round advances the main looper's clock by one simulated second, not real time. The
		// loop ends after three quiet rounds in a row, or after 100 rounds in all, so a ten-second
		// self-timer takes about thirteen rounds.
		for(int quiet = 0, round = 0; quiet < 3 && round < 100; quiet++, round++) {
			main.idleFor(Duration.ofSeconds(1));
			shadowOf(BackgroundThread.get().getLooper()).idle();
			Thread.sleep(10);
			if(tasks.getActiveCount() > 0 || !main.isIdle() || main.getNextScheduledTaskTime().toMillis() > 0) {
				// A busy round sets quiet to -1, and the loop's increment brings it back to 0, so
				// three clean rounds must follow each other.
				quiet = -1;
			}
		}
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		setUpDevice(!"removed".equals(System.getProperty("sdcard")));
		out.mkdirs();
		launch();
		report(0, "start");
		int n = 0;
		for(String step : System.getProperty("taps", "").trim().split("\\s+")) {
			if(!step.isEmpty()) {
				step(step);
				report(++n, step);
			}
		}
		closeAll();
	}

	private void closeAll() {
		while(!screens.isEmpty()) {
			screens.pop().pause().stop().destroy();
		}
	}

	private void launch() throws Exception {
		screens.push(Robolectric.buildActivity(MakePhotoActivity.class).setup());
		settle();
		opened();
	}

	private void step(String step) throws Exception {
		if(step.equals("restart")) {
			closeAll();
			launch();
			return;
		}
		if(screens.isEmpty()) {
			return;
		}
		Activity activity = screens.peek().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if(step.equals("back")) {
			activity.onBackPressed();
		} else if(step.equals("yes") || step.equals("no")) {
			dialog.getButton(step.equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		} else if(step.contains("=")) {
			String[] setting = step.split("=", 2);
			Preference preference = ((PreferenceActivity) activity).findPreference(setting[0]);
			if(preference instanceof ListPreference) {
				((ListPreference) preference).setValue(setting[1]);
			} else {
				((TwoStatePreference) preference).setChecked(Boolean.parseBoolean(setting[1]));
			}
		} else {
			View view = activity.findViewById(activity.getResources().getIdentifier(step, "id", activity.getPackageName()));
			if(view != null && view.isShown() && view.isEnabled()) {
				view.performClick();
			} else {
				System.out.println("   " + step + " is not there to tap");
			}
		}
		settle();
		opened();
	}

	/** Finished screens close; a screen of the app that the app starts opens on top, an outside one is printed. */
	private void opened() throws Exception {
		while(!screens.isEmpty() && screens.peek().get().isFinishing()) {
			screens.pop().pause().stop().destroy();
			if(!screens.isEmpty()) {
				screens.peek().restart().resume();
				settle();
			}
		}
		Intent intent;
		while((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if(intent.getComponent() != null && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				if(!screens.isEmpty()) {
					screens.peek().pause().stop();
				}
				Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				screens.push(Robolectric.buildActivity(screen, intent).setup());
				System.out.println("   opens " + screen.getSimpleName());
			} else {
				// Intents for other apps are only printed and never launched, so nothing outside
				// the app runs here.
				System.out.println("   opens outside the app: " + intent.getAction() + " " + intent.getDataString() + " " + intent.getType());
			}
			settle();
		}
	}

	private void report(int n, String step) throws Exception {
		String name = String.format("%02d-%s", n, step.replaceAll("[^A-Za-z0-9=_]", "_"));
		StringBuilder line = new StringBuilder(name + ":");
		if(screens.isEmpty()) {
			System.out.println(line.append(" the app is closed"));
			return;
		}
		Activity activity = screens.peek().get();
		line.append(" ").append(activity.getClass().getSimpleName());
		if(activity instanceof MakePhotoActivity) {
			List<String> shown = new ArrayList<String>();
			for(String button : BUTTONS) {
				if(activity.findViewById(activity.getResources().getIdentifier(button, "id", activity.getPackageName())).isShown()) {
					shown.add(button);
				}
			}
			line.append(", buttons ").append(shown);
			CharSequence counter = ((TextView) activity.findViewById(R.id.selfTimerCounter)).getText();
			if(counter.length() > 0) {
				line.append(", counter ").append(counter);
			}
			File[] files = ((MakePhotoActivity) activity).getDir().listFiles();
			for(File file : files == null ? new File[0] : files) {
				if(pictures.add(file.getName())) {
					BitmapFactory.Options size = new BitmapFactory.Options();
					size.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(file.getPath(), size);
					line.append(", saved ").append(file.getName()).append(" ").append(size.outWidth).append("x").append(size.outHeight);
					Files.copy(file.toPath(), new File(out, name + "-" + file.getName()).toPath());
				}
			}
		}
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for(Toast toast : toasts.subList(toastsSeen, toasts.size())) {
			line.append(", toast \"").append((String) ReflectionHelpers.getField(Shadow.extract(toast), "text")).append("\"");
		}
		toastsSeen = toasts.size();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if(dialog != null && dialog.isShowing()) {
			line.append(", dialog \"").append(shadowOf(dialog).getMessage()).append("\"");
		}
		System.out.println(line);

		View root = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		FileOutputStream png = new FileOutputStream(new File(out, name + ".png"));
		screen.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
	}
}
