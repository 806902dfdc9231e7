package com.pelveto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import crop.CropMatrixUtils;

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
		File source = new File(app.getCacheDir(), "halves.jpg");
		try (FileOutputStream out = new FileOutputStream(source)) {
			halves().compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		Intent intent = new Intent(app, CropActivity.class).setData(Uri.fromFile(source))
				.putExtra("type", "template").putExtra("outputW", 100).putExtra("outputH", 100).putExtra("outputFormat", "png");
		CropActivity activity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
		CropView cropView = ((com.zenvono.cropview.CropLayout) activity.findViewById(ViewRes.cropLayout)).getCropView();
		waitFor("the crop view's layout", () -> cropView.getWidth() > 0);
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
		assertTrue(isBlue(cropView.bitmap.getPixel(10, 100)));
		activity.findViewById(ViewRes.flip).performClick();
		assertTrue(isRed(cropView.bitmap.getPixel(10, 100)));

		activity.findViewById(ViewRes.flip).performClick();
		Bitmap output = confirm(activity);
		assertTrue(isBlue(output.getPixel(20, 50)));
		assertTrue(isRed(output.getPixel(80, 50)));
	}

	@Test
	public void cropRectIsFittedCentredInTheView() {
		Matrix matrix = new Matrix();
		assertTrue(CropMatrixUtils.computeCropMatrix(matrix, new RectF(0, 0, 200, 100), new RectF(0, 0, 400, 400)));
		RectF onScreen = new RectF(0, 0, 200, 100);
		matrix.mapRect(onScreen);
		assertEquals(new RectF(0, 100, 400, 300), onScreen);

		assertFalse(CropMatrixUtils.computeCropMatrix(matrix, new RectF(0, 0, 200, 100), new RectF()));
	}

	@Test
	public void panningThePictureMovesTheCroppedRegionTheOtherWay() {
		CropView cropView = new CropView(app, null);
		cropView.initPaints();
		cropView.setImage(halves(), new Rect(100, 0, 300, 200), 0);
		cropView.layout(0, 0, 320, 400);
		cropView.draw(new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888)));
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
	}

}
