/*
 * Drives MakePhotoActivity under Robolectric on the simulated device that Phone.setUpDevice
 * builds, checking views, toasts, dialogs, shared preferences, logs and files on external storage.
 * setUp runs before every test and resets the static state the app keeps between activities: the
 * camera facing, the store's answer and the two photos PhoneCamera will hand out. Tests act only
 * through launch, tap and answer, and each of these ends in Phone.settle, so timers, focus and
 * background saving have finished before the asserts read anything. Finished pictures are read
 * back from activity.getDir() through onlyPicture, which also requires that exactly one was saved.
 */
package com.talnotor.clonecameraauto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import br.cloneme.PhotoHandlerFullStitchJavaCV;

import com.google.ads.AdView;
import com.talnotor.clonecameraauto.billing.IabHelper;
import com.talnotor.clonecameraauto.host.MediaProvider;
import com.talnotor.clonecameraauto.host.Phone;
import com.talnotor.clonecameraauto.host.PhoneCamera;

@RunWith(RobolectricTestRunner.class)
public class MakePhotoActivityTest {

	private static final int RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE;

	/**
	 * Registered under the media authority by setUpDevice; its scanned list tells which file a
	 * gallery scan reached.
	 */
	private MediaProvider mediaProvider;
	private SharedPreferences preferences;
	private ActivityController<MakePhotoActivity> controller;
	private MakePhotoActivity activity;

	@Before
	public void setUp() {
		mediaProvider = Phone.setUpDevice(true);
		// CameraService keeps its camera in static fields that outlive a test, so this releases
		// any camera left open and goes back to the back facing.
		CameraService.changeCameraFacing(0);
		IabHelper.setStoreAnswersPaid(null);
		// First shot: red left half, green right half; second shot: all blue.
		PhoneCamera.setPhotos(photo(RED, GREEN, false), photo(BLUE, BLUE, false));
		preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void startOpensTheCameraScreenAndTheShotFile() throws Exception {
		launch();
		assertEquals(320, activity.findViewById(R.id.leftFrameView).getLayoutParams().width);
		for(int button : new int[] {R.id.shutter, R.id.flash, R.id.cameraFacing, R.id.selfTimer, R.id.preferences}) {
			assertTrue(shown(button));
		}
		assertFalse(shown(R.id.gallery));
		assertTrue(ShadowToast.showedToast(activity.text(R.string.Place_the_subject_on_the_left_frame)));
		// With no counter file before launch, the activity writes "0"; the resolution default "0"
		// matches no camera size, so the camera's current size is stored instead.
		assertEquals("0", new String(Files.readAllBytes(dataFile(Constants.SHOT_CONTROL_COUNTER_FILE_PATH).toPath())));
		assertEquals("1280x960", preferences.getString("resolution", null));
	}

	@Test
	public void startWithoutSdCardShowsTheCriticalAlert() throws Exception {
		// Set after setUpDevice mounted the card, so only this test starts without one.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		launch();
		assertEquals(activity.text(R.string.Could_not_find_the_SD_card_Please_check_your_device), dialogMessage());
	}

	@Test
	public void clonePhotoJoinsTheFirstShotsLeftHalfWithTheSecondShotsRightHalf() throws Exception {
		launch();
		tap(R.id.shutter);
		tap(R.id.shutter);
		// Two taps: the first shot, then the second, which PhotoHandlerFullStitchJavaCV joins and
		// saves.
		Bitmap picture = onlyPicture();
		assertEquals(1280, picture.getWidth());
		assertEquals(960, picture.getHeight());
		// x 320 lies in the left half and keeps the first shot's red; x 960 lies in the right
		// half, where the first shot's green was replaced by the second shot's blue.
		assertColor(RED, picture.getPixel(320, 480));
		assertColor(BLUE, picture.getPixel(960, 480));
		// The counter went from 0 to 1, and the saved file is the one scanned before the viewer
		// opened.
		assertEquals("1", new String(Files.readAllBytes(dataFile(Constants.SHOT_CONTROL_COUNTER_FILE_PATH).toPath())));
		assertEquals(activity.getDir().listFiles()[0].getCanonicalPath(), mediaProvider.scanned.get(0));
		assertViewerOpened();
		assertTrue(shown(R.id.gallery));
	}

	@Test
	public void portraitClonePhotoStandsUpright() throws Exception {
		preferences.edit().putString("orientation", "portrait").commit();
		// These photos split top from bottom, the first shot green over red. After the quarter
		// turn the 1280x960 join stands 960 wide, with the first shot's lower red half on the
		// left, hence red at x 240 and blue at x 720.
		PhoneCamera.setPhotos(photo(GREEN, RED, true), photo(BLUE, BLUE, true));
		launch();
		tap(R.id.shutter);
		tap(R.id.shutter);
		Bitmap picture = onlyPicture();
		assertEquals(960, picture.getWidth());
		assertColor(RED, picture.getPixel(240, 640));
		assertColor(BLUE, picture.getPixel(720, 640));
	}

	@Test
	public void backDropsTheFirstShotElseLeavesTheApp() throws Exception {
		launch();
		tap(R.id.shutter);
		// Back after one shot drops that shot and returns to the start, where the settings button
		// shows again.
		activity.onBackPressed();
		Phone.settle();
		assertTrue(shown(R.id.preferences));
		tap(R.id.shutter);
		// A second first shot still saves nothing, so the picture dir is never made.
		assertFalse(activity.getDir().exists());
		activity.onBackPressed();
		// One back only drops the pending first shot; the next one leaves the app.
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void flashCyclesOffOnAutoAndIsHiddenOnTheFrontCamera() throws Exception {
		launch();
		String[] modes = {"on", "auto", "off"};
		for(int i = 0; i < modes.length; i++) {
			tap(R.id.flash);
			assertEquals(modes[i], CameraService.getInstance().getParameters().getFlashMode());
			// FLASH_MODE stores the index of the new mode: on is 1, auto 2 and off 0, with the
			// third tap wrapping round.
			assertEquals((i + 1) % 3, preferences.getInt("FLASH_MODE", -1));
		}
		tap(R.id.cameraFacing);
		// The front camera was set up without flash modes, so the button hides.
		assertFalse(shown(R.id.flash));
	}

	@Test
	public void flashOffersAutoOnlyWhereTheCameraDoes() throws Exception {
		Camera camera = Camera.open(0);
		// Camera 0 now offers only off and on, so the second tap skips auto and wraps back to off.
		camera.getParameters().set("flash-mode-values", "off,on");
		camera.release();
		launch();
		tap(R.id.flash);
		tap(R.id.flash);
		assertEquals("off", CameraService.getInstance().getParameters().getFlashMode());
	}

	@Test
	public void cameraFacingOpensTheFrontCameraAndMirrorsItsShots() throws Exception {
		launch();
		tap(R.id.cameraFacing);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		tap(R.id.shutter);
		tap(R.id.shutter);
		// Front shots are mirrored, the first one too, so its green right half comes to the left
		// and the pixel at x 320 is green instead of red.
		assertColor(GREEN, onlyPicture().getPixel(320, 480));
		assertFalse(shown(R.id.flash));
		tap(R.id.cameraFacing);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void selfTimerCountsDownWithItsSoundThenTakesBothShots() throws Exception {
		// filled on each countdown's own thread
		final List<ShadowMediaPlayer> sounds = new CopyOnWriteArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				sounds.add(shadow);
			}
		});
		launch();
		tap(R.id.selfTimer);
		tap(R.id.selfTimer);
		tap(R.id.selfTimer);
		// The setting comes back to 0 after three taps, so a fourth leaves it at 1 for the shutter
		// tap below.
		assertEquals(0, preferences.getInt("SELF_TIMER", -1));
		tap(R.id.selfTimer);
		assertEquals(1, preferences.getInt("SELF_TIMER", -1));

		// counts keeps every text the counter shows; played collects each player found started
		// when a number appears.
		final List<String> counts = new ArrayList<String>();
		final Set<ShadowMediaPlayer> played = new HashSet<ShadowMediaPlayer>();
		((TextView) activity.findViewById(R.id.selfTimerCounter)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				counts.add(s.toString());
				// a second is shown right after its sound is started
				for(ShadowMediaPlayer sound : sounds) {
					if(sound.getState() == ShadowMediaPlayer.State.STARTED) {
						played.add(sound);
					}
				}
			}
		});
		// One tap runs both shots, each after its own countdown.
		tap(R.id.shutter);
		// one countdown for each shot; in the host the two may overlap, since sleeping takes no time there
		for(String second : new String[] {"5", "4", "3", "2", "1"}) {
			assertEquals(2, Collections.frequency(counts, second));
		}
		// each countdown's sound played, then was released
		assertEquals(2, sounds.size());
		assertEquals(2, played.size());
		for(ShadowMediaPlayer sound : sounds) {
			assertEquals(ShadowMediaPlayer.State.END, sound.getState());
		}
		// Both shots were taken, so exactly one joined picture exists, and no first shot is left
		// for back to drop.
		onlyPicture();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void galleryOpensTheNewestPicture() throws Exception {
		launch();
		assertFalse(shown(R.id.gallery));
		activity.getDir().mkdirs();
		// Modification times, not names, pick the newest: b.jpg gets the larger value.
		File older = new File(activity.getDir(), "a.jpg");
		File newer = new File(activity.getDir(), "b.jpg");
		write(older, photo(RED, RED, false));
		write(newer, photo(BLUE, BLUE, false));
		older.setLastModified(1000000);
		newer.setLastModified(2000000);
		controller.pause().resume();
		tap(R.id.gallery);
		assertEquals(newer.getCanonicalPath(), mediaProvider.scanned.get(0));
		assertViewerOpened();
	}

	@Test
	public void settingsListTheCameraSizesAndTheChosenResolutionIsUsed() throws Exception {
		launch();
		tap(R.id.preferences);
		// The settings screen was started with an intent; pause and stop play the camera screen
		// going to the background.
		controller.pause().stop();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Built from the started intent, the settings list the three picture sizes the shadow
		// camera offers.
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		ListPreference resolution = (ListPreference) settings.findPreference("resolution");
		assertArrayEquals(new CharSequence[] {"320x240", "640x480", "800x600"}, resolution.getEntryValues());
		// setValue writes "640x480" to the default preferences, which the camera screen reads
		// again on restart and resume, so the next picture is 640 wide.
		resolution.setValue("640x480");
		controller.restart().resume();
		tap(R.id.shutter);
		tap(R.id.shutter);
		assertEquals(640, onlyPicture().getWidth());
	}

	@Test
	public void settingsMakeTheCoverOpaqueAndStopTheTips() throws Exception {
		preferences.edit().putBoolean("show_transparent", false).putBoolean("show_tips", false).commit();
		launch();
		Bitmap cover = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.rightFrameView)).getDrawable()).getBitmap();
		assertEquals(254, Color.alpha(cover.getPixel(10, 10)));
		// With tips off, not a single toast shows, not even the start tip.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void closeAdAsksToRemoveAdsAndTheUnpaidPurchaseKeepsTheFreeVersion() throws Exception {
		write(dataFile(Constants.SHOT_CONTROL_COUNTER_FILE_PATH), "1".getBytes());
		launch();
		tap(R.id.closeAd);
		assertEquals(activity.text(R.string.would_you_like_to_remove_ads), dialogMessage());
		// No closes the offer and leaves everything as it was.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		tap(R.id.closeAd);
		answer(DialogInterface.BUTTON_POSITIVE);
		// With setStoreAnswersPaid(null) from setUp the purchase does not go through, so the trial
		// flags stay set and shooting stays enabled.
		assertTrue(MakePhotoActivity.TRIAL_VERSION);
		assertTrue(preferences.getBoolean("trialVersion", false));
		assertTrue(activity.findViewById(R.id.shutter).isEnabled());
	}

	@Test
	public void storeAnsweringPaidMakesTheFullVersionAndRestarts() throws Exception {
		// The store reports the product as bought before launch, so the start itself shows the
		// full-version dialog and clears trialVersion.
		IabHelper.setStoreAnswersPaid("full.version.managed");
		launch();
		assertEquals(activity.text(R.string.you_have_the_full_version), dialogMessage());
		assertFalse(preferences.getBoolean("trialVersion", true));
		answer(DialogInterface.BUTTON_POSITIVE);
		// Confirming finishes this screen and starts it anew.
		assertTrue(activity.isFinishing());
		Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MakePhotoActivity.class.getName(), restart.getComponent().getClassName());
	}

	@Test
	public void purchaseThatSucceedsMakesTheFullVersion() throws Exception {
		write(dataFile(Constants.SHOT_CONTROL_COUNTER_FILE_PATH), "1".getBytes());
		launch();
		// Set after launch, so only the purchase made through the close-ad dialog can succeed.
		IabHelper.setStoreAnswersPaid("full.version.managed");
		tap(R.id.closeAd);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.text(R.string.you_have_the_full_version), dialogMessage());
		assertFalse(MakePhotoActivity.TRIAL_VERSION);
		assertFalse(preferences.getBoolean("trialVersion", true));
	}

	@Test
	public void freeVersionShowsTheBannerAndTheInterstitialOnTheFirstLaunch() throws Exception {
		launch();
		FrameLayout ad = (FrameLayout) activity.findViewById(R.id.ad);
		assertTrue(ad.isShown());
		assertTrue(ad.getChildAt(0) instanceof AdView);
		assertTrue(logged("InterstitialAd").contains("interstitial shown"));
	}

	@Test
	public void expiryFileIsWrittenWhenTheFreeShotsAreUsedUp() throws Exception {
		// The counter holds 20 before launch and the clone makes it 21, yet the expired file only
		// appears after the next pause and resume.
		write(dataFile(Constants.SHOT_CONTROL_COUNTER_FILE_PATH), "20".getBytes());
		launch();
		tap(R.id.shutter);
		tap(R.id.shutter);
		assertFalse(dataFile(Constants.EXPIRED_FILE_NAME).exists());
		controller.pause().resume();
		assertTrue(dataFile(Constants.EXPIRED_FILE_NAME).exists());
	}

	@Test
	public void screenStartAndStopAreReported() throws Exception {
		launch();
		controller.pause().stop();
		assertEquals(Arrays.asList("activityStart MakePhotoActivity", "activityStop MakePhotoActivity"), logged("EasyTracker"));
	}

	@Test
	public void joinFollowsTheMaskWithASoftSeam() throws Exception {
		launch();
		// leftSide is written directly, so the handler runs on a raw 64x48 pair: a red first shot
		// and a blue second.
		write(new File(activity.getTempDataDir(), "leftSide"), photo(RED, RED, false));
		new PhotoHandlerFullStitchJavaCV(activity, null, activity).onPictureTaken(photo(BLUE, BLUE, false), null);
		Bitmap picture = onlyPicture();
		// x 20 and x 44 lie well inside each half; at x 32, between them, the blend takes enough
		// of both that red and blue each pass 60.
		assertColor(RED, picture.getPixel(20, 24));
		assertColor(BLUE, picture.getPixel(44, 24));
		int seam = picture.getPixel(32, 24);
		assertTrue(Color.red(seam) > 60 && Color.blue(seam) > 60);
	}

	@Test
	public void secondShotWithoutTheFirstTellsTheUserAndSavesNothing() throws Exception {
		launch();
		// No leftSide exists, so the first decode gives null: the failure toast shows, the picture
		// dir is never made so list() gives null, and the shutter is enabled again.
		new PhotoHandlerFullStitchJavaCV(activity, null, activity).onPictureTaken(photo(BLUE, BLUE, false), null);
		assertEquals(activity.text(R.string.failed_taking_pictures), ShadowToast.getTextOfLatestToast());
		assertEquals(null, activity.getDir().list());
		assertTrue(activity.findViewById(R.id.shutter).isEnabled());
	}

	private void launch() throws Exception {
		// setup runs create, start and resume before settling.
		controller = Robolectric.buildActivity(MakePhotoActivity.class).setup();
		activity = controller.get();
		Phone.settle();
	}

	private void tap(int id) throws Exception {
		activity.findViewById(id).performClick();
		// Every tap is settled, so any work it started is done before the next line.
		Phone.settle();
	}

	private void answer(int button) throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Phone.settle();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).isShown();
	}

	private String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void assertViewerOpened() {
		Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("image/*", viewer.getType());
	}

	private List<String> logged(String tag) {
		List<String> messages = new ArrayList<String>();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	private Bitmap onlyPicture() {
		File[] pictures = activity.getDir().listFiles();
		assertEquals(1, pictures.length);
		return BitmapFactory.decodeFile(pictures[0].getPath());
	}

	/**
	 * Resolves the paths from Constants under external storage, where the app keeps its data
	 * files.
	 */
	private static File dataFile(String name) {
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	private static void assertColor(int expected, int actual) {
		// Each channel may be up to 40 off, since every photo passes through JPEG compression.
		assertTrue(String.format("%08x is not %08x", actual, expected), Math.abs(Color.red(expected) - Color.red(actual)) < 40
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 40 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
	}

	/** A 64x48 photo: left and right halves, or upper and lower halves. */
	private static byte[] photo(int first, int second, boolean upperAndLower) {
		// The split lies at x 32 for left and right halves, or at y 24 for upper and lower.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(first);
		Paint paint = new Paint();
		paint.setColor(second);
		canvas.drawRect(upperAndLower ? 0 : 32, upperAndLower ? 24 : 0, 64, 48, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 100 keeps the halves' colors close enough for assertColor.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	private static void write(File file, byte[] data) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}
}
