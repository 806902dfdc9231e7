/*
 * Tests the Filters page and ImagePicker under Robolectric with native graphics. It covers picking
 * a picture for a filter and getting the changed image back, the recent-pictures list kept in the
 * "imagePickerUsedImagesUri" preference, what happens after a refused permission, and the chain of
 * gallery intents tried when none can start. The @Before method gives every test free cache
 * storage and registers an app that resolves the gallery-pick and camera intents.
 * NoGalleryActivity records each intent it is asked to start and then throws
 * ActivityNotFoundException, so a test can read the order of the fallbacks.
 */
package com.pelveto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import app.ViewRes;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FiltersTest extends AppTestBase {

	/** The device's part: free storage, and a gallery and a camera app. */
	@Before
	public void device() {
		// The picture files in these tests are written to the cache directory, so free space is
		// registered for it. The three numbers are the block counts ShadowStatFs takes.
		ShadowStatFs.registerStats(app.getCacheDir(), 100000, 100000, 100000);
		// Robolectric's package manager resolves an intent only after a ResolveInfo has been added
		// for it.
		resolvable(new Intent(Intent.ACTION_PICK).setType("image/*"));
		resolvable(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
	}

	@Test
	public void pictureSentWithTheTappedFilterComesBackChangedInResultActivity() throws Exception {
		// With READ_MEDIA_IMAGES already granted, the gallery button goes on to start the gallery
		// intent that is captured below.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		File picture = new File(app.getCacheDir(), "red.jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A solid red 64x48 JPEG at quality 95 gives the Invert filter a known input.
			// Inverting red (255,0,0) gives cyan (0,255,255), which the final pixel check looks
			// for.
			Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			red.eraseColor(Color.RED);
			red.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		FilterGridManage filters = main.filterGrid;
		// The filter list loads asynchronously. Three filters are expected, and the one at index 2
		// is named Invert.
		waitFor("the filters", () -> filters.adapter != null && filters.adapter.getCount() == 3);
		assertEquals("Invert", filters.adapter.getItem(2).optString("name"));

		// a long press opens the picker as a tap does, and is used up so that no tap follows
		assertTrue(filters.grid.getOnItemLongClickListener().onItemLongClick(filters.grid, null, 2, 2));
		ShadowDialog.getLatestDialog().dismiss();
		// The tap at position 2 opens the picker dialog. Its gallery button starts the gallery
		// intent taken from the activity's started list.
		filters.grid.performItemClick(null, 2, 2);
		ShadowDialog.getLatestDialog().findViewById(ViewRes.galleryButton).performClick();
		ShadowActivity shadowMain = shadowOf(main);
		Intent gallery = shadowMain.getNextStartedActivityForResult().intent;
		// The file URI is returned as the gallery result. ResultActivity is started asynchronously
		// afterwards, hence the wait.
		shadowMain.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		waitFor("the result screen", () -> shadowMain.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult result = shadowMain.getNextStartedActivityForResult();
		assertEquals(FilterGridManage.REQUEST_RESULT_ACTIVITY, result.requestCode);
		assertEquals(ResultActivity.class.getName(), result.intent.getComponent().getClassName());
		// The result URL must lie under /results/ at server.base(), and it is fetched directly to
		// decode the returned image.
		String url = result.intent.getStringExtra("url");
		assertTrue(url, url.startsWith(server.base() + "/results/"));
		Bitmap changed;
		try (InputStream in = new URL(url).openStream()) {
			changed = BitmapFactory.decodeStream(in);
		}
		// The centre pixel is sampled, away from the edges. Red below 40 with green and blue above
		// 215 accepts cyan within JPEG error.
		int pixel = changed.getPixel(changed.getWidth() / 2, changed.getHeight() / 2);
		assertTrue(Integer.toHexString(pixel), Color.red(pixel) < 40 && Color.green(pixel) > 215 && Color.blue(pixel) > 215);
	}

	@Test
	public void recentPicturesKeepTheNewest13AndShowThemNewestFirst() {
		// ImageLoader has to be initialised before the picker dialog binds its thumbnails, which
		// getLoadingUriForView reads below.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
		StringBuilder saved = new StringBuilder();
		for (int i = 1; i <= 13; i++) {
			saved.append(i > 1 ? "\n" : "").append("file:///recent/").append(i).append(".jpg");
		}
		app.getSharedPreferences("default", 0).edit().putString("imagePickerUsedImagesUri", saved.toString()).commit();
		ImagePicker picker = new ImagePicker(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
		picker.photoFile = new File(app.getCacheDir(), "camera.jpg");
		String camera = Uri.fromFile(picker.photoFile).toString();

		// With RESULT_OK and no data intent, code 122 stores photoFile's URI. The oldest entry,
		// 1.jpg, is dropped and the camera URI is appended, so 2.jpg is first and the camera URI
		// is at index 12 of 13.
		picker.onPickerResult(122, Activity.RESULT_OK, null);
		String[] stored = app.getSharedPreferences("default", 0).getString("imagePickerUsedImagesUri", "").split("\n");
		assertEquals(13, stored.length);
		assertEquals("file:///recent/2.jpg", stored[0]);
		assertEquals(camera, stored[12]);

		// The dialog shows the stored order reversed: child 0 is the newest (the camera picture)
		// and child 12 is the oldest kept, 2.jpg.
		picker.pick(null);
		ViewGroup recent = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(ViewRes.recentImagesContainer);
		assertEquals(13, recent.getChildCount());
		// the loader keys each view by its URI and size
		assertTrue(ImageLoader.getInstance().getLoadingUriForView((ImageView) recent.getChildAt(0)).startsWith(camera + "_"));
		assertTrue(ImageLoader.getInstance().getLoadingUriForView((ImageView) recent.getChildAt(12)).startsWith("file:///recent/2.jpg_"));
	}

	@Test
	public void refusedPermissionSendsToTheSettingsOrExplainsAgain() {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		ImagePicker picker = new ImagePicker(activity);

		// A refused CAMERA request under code 155 shows a dialog carrying
		// camera_permission_message.
		picker.onPermissionResult(155, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals(app.getString(R.string.camera_permission_message), message.getText().toString());

		// When the system reports that a rationale should be shown, a refused READ_MEDIA_IMAGES
		// request under code 166 shows read_permission_message as a toast.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, true);
		picker.onPermissionResult(166, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals(app.getString(R.string.read_permission_message), ShadowToast.getTextOfLatestToast());

		// with the explanation due, the gallery explains first, and OK asks the system
		picker.pick(null);
		ShadowDialog.getLatestDialog().findViewById(ViewRes.galleryButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs any work the OK click posted before the last requested
		// permission is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The system request uses 166, the same code the read-permission result above was handled
		// under.
		assertEquals(166, shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	/** A device whose gallery apps all fail to start. */
	public static class NoGalleryActivity extends AppCompatActivity {
		/**
		 * Every intent passed to startActivityForResult, in call order.
		 */
		final List<Intent> tried = new ArrayList<>();

		@Override
		public void startActivityForResult(Intent intent, int requestCode) {
			// The intent is recorded before the throw, so tried holds every attempt, including
			// those that fail.
			tried.add(intent);
			throw new ActivityNotFoundException();
		}
	}

	@Test
	public void galleryFallsBackFromThePhotoPickerToPickThenOpenDocument() {
		// With the photo-picker intent resolvable, it is the first one tried.
		resolvable(new Intent(MediaStore.ACTION_PICK_IMAGES));
		NoGalleryActivity activity = Robolectric.buildActivity(NoGalleryActivity.class).setup().get();

		// Granting read permission under code 166 opens the gallery. ACTION_PICK_IMAGES is tried
		// first, then ACTION_PICK, then ACTION_OPEN_DOCUMENT. Each of the last two sits in
		// EXTRA_INTENT of an outer intent. After all three fail, a toast says the gallery cannot
		// be opened.
		new ImagePicker(activity).onPermissionResult(166, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(3, activity.tried.size());
		assertEquals(MediaStore.ACTION_PICK_IMAGES, activity.tried.get(0).getAction());
		assertEquals(Intent.ACTION_PICK, ((Intent) activity.tried.get(1).getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) activity.tried.get(2).getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		assertEquals("Unable to open gallery", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Adds an activity for the intent to Robolectric's package manager so that queries for it
	 * return a match.
	 */
	private void resolvable(Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "org.example.photos";
		info.activityInfo.name = "Pictures";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

}
