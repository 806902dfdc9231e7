/*
 * Runs MainActivity on a 360x640 dp xhdpi screen with native graphics. It waits for the Popular
 * list to fill and then two more seconds for thumbnails. It then prints every shown, non-empty
 * text in view-tree order and saves the decor view as target/screen.png. The test asserts nothing.
 */
package com.pelveto.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test run): the API stand-in and MainActivity under
 * Robolectric, which plays the device. It prints the texts that the screen shows and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends AppTestBase {

	@Test
	public void start() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("the Popular page", () -> main.lists[0].adapter != null && main.lists[0].adapter.getCount() > 0);
		long shown = System.currentTimeMillis();
		// A fixed two-second pause, since nothing signals that the thumbnails have finished.
		waitFor("the thumbnails", () -> System.currentTimeMillis() - shown > 2000);

		View screen = main.getWindow().getDecorView();
		System.out.println("The screen shows:");
		print(screen);
		// The bitmap takes the decor view's laid-out size, which the @Config qualifiers set.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The path is relative to the working directory, so the target directory must already
		// exist there for FileOutputStream to open it.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	private static void print(View view) {
		// isShown also checks ancestors, so a hidden view and its whole subtree are skipped.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		// Recursing child by child prints the texts depth-first, in the order of the view tree.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}

}
