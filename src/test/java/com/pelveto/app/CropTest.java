/*
 * Tests the crop screen and its view with a two-colour picture whose halves show where a crop came
 * from. start writes the picture as a JPEG, opens CropActivity for a 100 by 100 PNG output, and
 * waits for layout and one draw. confirm taps the confirm button and decodes the file that the
 * result names. The other tests drive CropView directly with layout, draw and synthetic touches,
 * and check CropMatrixUtils and BitmapUtils on their own.
 */
package com.pelveto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zenvono.cropview.CropView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.ViewRes;
import app.util.BitmapUtils;
import crop.CropMatrixUtils;

/**
 * Native graphics mode makes bitmaps and canvases hold real pixels, which every colour check
 * needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropTest extends AppTestBase {

	/** 400 x 200: the left half red, the right half blue. */
	private static Bitmap halves() {
		Bitmap picture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		new Canvas(picture).drawRect(0, 0, 200, 200, red);
		return picture;
	}

	private CropActivity start() throws Exception {
		// JPEG shifts colours slightly, so isRed and isBlue test thresholds rather than exact
		// values.
		File source = new File(app.getCacheDir(), "halves.jpg");
		try (FileOutputStream out = new FileOutputStream(source)) {
			halves().compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		Intent intent = new Intent(app, CropActivity.class).setData(Uri.fromFile(source))
				.putExtra("type", "template").putExtra("outputW", 100).putExtra("outputH", 100).putExtra("outputFormat", "png");
		CropActivity activity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
		CropView cropView = ((com.zenvono.cropview.CropLayout) activity.findViewById(ViewRes.cropLayout)).getCropView();
		waitFor("the crop view's layout", () -> cropView.getWidth() > 0);
		// Drawn once after layout, as the pan test also does before it reads a crop result.
		cropView.draw(new Canvas(Bitmap.createBitmap(cropView.getWidth(), cropView.getHeight(), Bitmap.Config.ARGB_8888)));
		return activity;
	}

	/** Confirms, and reads the picture that the screen answers with. */
	private static Bitmap confirm(CropActivity activity) {
		activity.findViewById(ViewRes.confirm).performClick();
		waitFor("the crop", activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertNotNull(result.getSerializableExtra("cropSave"));
		return BitmapFactory.decodeFile(result.getStringExtra("file"));
	}

	private static boolean isRed(int pixel) {
		return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
	}

	private static boolean isBlue(int pixel) {
		return Color.blue(pixel) > 200 && Color.red(pixel) < 60;
	}

	@Test
	public void confirmGivesTheFramedRegionAtTheOutputSize() throws Exception {
		Bitmap output = confirm(start());
		assertEquals(100, output.getWidth());
		assertEquals(100, output.getHeight());
		// the start crop is the centred square: x 100 to 300 of the picture
		assertTrue(isRed(output.getPixel(20, 50)));
		assertTrue(isBlue(output.getPixel(80, 50)));
	}

	@Test
	public void flipMirrorsThePictureAndTheCropAndASecondFlipUndoesIt() throws Exception {
		CropActivity activity = start();
		CropView cropView = ((com.zenvono.cropview.CropLayout) activity.findViewById(ViewRes.cropLayout)).getCropView();
		activity.findViewById(ViewRes.flip).performClick();
		// Flip mirrors the shown bitmap itself, so its left edge turns blue.
		assertTrue(isBlue(cropView.bitmap.getPixel(10, 100)));
		activity.findViewById(ViewRes.flip).performClick();
		assertTrue(isRed(cropView.bitmap.getPixel(10, 100)));

		// An odd number of flips leaves the picture mirrored, so the output's halves swap.
		activity.findViewById(ViewRes.flip).performClick();
		Bitmap output = confirm(activity);
		assertTrue(isBlue(output.getPixel(20, 50)));
		assertTrue(isRed(output.getPixel(80, 50)));
	}

	@Test
	public void backDropsTheEditsAlongWithThePreview() throws Exception {
		CropActivity activity = start();
		activity.findViewById(ViewRes.flip).performClick();
		// Back drops the flip, so the output matches the unflipped start.
		activity.findViewById(ViewRes.back).performClick();
		Bitmap output = confirm(activity);
		assertTrue(isRed(output.getPixel(20, 50)));
		assertTrue(isBlue(output.getPixel(80, 50)));
	}

	@Test
	public void pictureIsKeptAsItIsWhenNoTempFileCanBeMade() throws Exception {
		// A plain file named images in each cache folder leaves no folder for a temp file, so the
		// bitmap comes back unchanged.
		for (File cache : new File[]{app.getCacheDir(), app.getExternalCacheDir()}) {
			if (cache != null) {
				cache.mkdirs();
				new File(cache, "images").createNewFile();
			}
		}
		Bitmap picture = halves().copy(Bitmap.Config.ARGB_8888, false);
		assertSame(picture, BitmapUtils.makeMutableBitmap(app, picture));
	}

	@Test
	public void cropRectIsFittedCentredInTheView() {
		Matrix matrix = new Matrix();
		// Scale min(400/200, 400/100) = 2 makes the rect 400 by 200, centred at y 100 to 300.
		assertTrue(CropMatrixUtils.computeCropMatrix(matrix, new RectF(0, 0, 200, 100), new RectF(0, 0, 400, 400)));
		RectF onScreen = new RectF(0, 0, 200, 100);
		matrix.mapRect(onScreen);
		assertEquals(new RectF(0, 100, 400, 300), onScreen);

		assertFalse(CropMatrixUtils.computeCropMatrix(matrix, new RectF(0, 0, 200, 100), new RectF()));
	}

	@Test
	public void panningAndPinchingMoveTheCroppedRegion() {
		CropView cropView = new CropView(app, null);
		cropView.initPaints();
		cropView.setImage(halves(), new Rect(100, 0, 300, 200), 0);
		// There is no result before layout and a draw.
		assertNull(cropView.getCropResult());
		cropView.layout(0, 0, 320, 400);
		cropView.draw(new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888)));
		// Scale min(320/200, 400/200) = 1.6 gives a 320 by 320 rect, centred at y 40 to 360.
		assertEquals(new RectF(0, 40, 320, 360), cropView.getCropRectAbsolutePosition());
		assertEquals(new RectF(100, 0, 300, 200), cropView.getCropResult().mappedRect);

		// 32 px on screen is 20 px of the picture at this scale (1.6)
		long now = SystemClock.uptimeMillis();
		cropView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		cropView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 132, 100, 0));
		cropView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 132, 100, 0));
		RectF region = cropView.getCropResult().mappedRect;
		assertEquals(80, region.left, 0.01);
		assertEquals(280, region.right, 0.01);
		assertEquals(0, region.top, 0.01);

		// another 32 px pan, then a second finger 100 px right of the first, moved to 200 px: twice
		// the size about the fingers' midpoint (182, 100)
		cropView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		cropView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 132, 100, 0));
		// The action carries pointer index 1 shifted in, which marks the second finger going down.
		cropView.onTouchEvent(twoFingers(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 232));
		cropView.onTouchEvent(twoFingers(now, MotionEvent.ACTION_MOVE, 332));
		region = cropView.getCropResult().mappedRect;
		// The pan first leaves the region at 60 to 260. The picture point under x 182 is 60 +
		// 182/1.6 = 173.75, so at scale 3.2 the left edge is 173.75 - 182/3.2 = 116.875. Screen y
		// 100 is 60 below the crop's top, which is picture y 37.5, so the top is 37.5 - 60/3.2 =
		// 18.75. The zoom holds the first midpoint even though the fingers' midpoint moved to 232.
		assertEquals(116.875, region.left, 0.01);
		assertEquals(216.875, region.right, 0.01);
		assertEquals(18.75, region.top, 0.01);
	}

	private static MotionEvent twoFingers(long time, int action, float secondX) {
		MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		// Pointer 0 keeps id 0, and the first finger stays at (132, 100), where the last pan left
		// it.
		properties[1].id = 1;
		coords[0].x = 132;
		coords[0].y = coords[1].y = 100;
		coords[1].x = secondX;
		return MotionEvent.obtain(time, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void overlayFollowsTheViewWhenOnlyItsHeightChanges() {
		CropView cropView = new CropView(app, null);
		// Set before initPaints so that the overlay is drawn green.
		cropView.fillColor = Color.GREEN;
		cropView.initPaints();
		cropView.setImage(halves(), new Rect(100, 0, 300, 200), 0);
		cropView.layout(0, 0, 320, 400);
		cropView.draw(new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888)));

		cropView.layout(0, 0, 320, 500);
		Bitmap screen = Bitmap.createBitmap(320, 500, Bitmap.Config.ARGB_8888);
		cropView.draw(new Canvas(screen));
		// At 320 by 500 the fitted rect is 320 by 320 at y 90 to 410, so y 450 lies in the overlay
		// below it.
		assertEquals(Color.GREEN, screen.getPixel(10, 450));
	}

}
