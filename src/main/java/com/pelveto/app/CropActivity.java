/*
 * Runs a crop screen that returns a cropped image file to the Activity that launched it, with
 * optional brightness, contrast, saturation and hue changes and a horizontal flip. onCreate reads
 * the source URI, output size, crop type and any saved crop state from the launching Intent and
 * wires the buttons, and onAttachedToWindow then configures the CropLayout. For the "frame" type,
 * a frame image and a mask image load in parallel, and applyInitialCrop places the masked frame
 * over the crop area once both images and the crop rectangle exist. Adjustments preview through
 * the CropView's paint and are recorded in editOps. On confirm, saveEditedImage replays them on
 * the source file in the background, then the CropLayout crops and onCropped hands the path and
 * crop state back.
 */
package com.pelveto.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zenvono.cropview.CropLayout;
import com.zenvono.cropview.CropView;

import app.LanguageHelper;
import app.LayoutRes;
import app.ViewRes;

import app.util.AppUtils;
import app.util.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

import crop.CropSaveState;

public class CropActivity extends Activity {
	
	private TextView titleText;
	private String titleOriginal;
	private View mainPanel;
	private View editToggleButton;
	private RelativeLayout toolbarLayout;
	private View contrastButton;
	private View brightnessOptionButton;
	private View saturationButton;
	private View hueButton;
	private View flipButton;
	/**
	 * Ordered edits to replay on the full-size source: ColorMatrixColorFilter objects and at most
	 * one "flip" string. It is synchronized because saveEditedImage reads it from a background
	 * thread while UI handlers can still change it.
	 */
	private List editOps = Collections.synchronizedList(new ArrayList());
	private FrameLayout adjustContainer;
	private RelativeLayout adjustPanel;
	private View confirmButton;
	private ImageButton backButton;
	private Uri sourceUri;
	private int outputWidth;
	private int outputHeight;
	private String outputFormat;
	private String cropType;
	private CropSaveState cropSave;
	/**
	 * The ColorMatrixColorFilter last built by the seek bar, added to editOps only when the adjust
	 * panel's confirm button is pressed.
	 */
	private Object pendingFilter;
	private CropView cropView;
	private Integer cropId;		
	private JSONArray maskUrls = new JSONArray();
	private CropActivity activity;
	public ImageLoader imageLoader;
	private String frameUrl;
	private String maskUrl;		
	private int maskX;
	private int maskY;
	/**
	 * Screen position and scaled size of the frame overlay, computed in applyInitialCrop.
	 */
	private int cropLeft;
	private int cropTop;
	private int cropWidth;
	private int cropHeight;
	private ProgressBar progressBar;
	private Bitmap frameBitmap;
	private Bitmap maskBitmap;
	private boolean useDensityScale = false;
	
	private boolean cropEnabled = false;
	private CropLayout cropLayout;
	/**
	 * Receives results from the CropLayout. A finished crop ends the Activity with RESULT_OK, the
	 * output path under "file" and, when one exists, the crop state under "cropSave", so the
	 * caller can reopen with the same crop.
	 */
	private CropLayout.OnCropListener cropListener = new CropLayout.OnCropListener() {
		
		@Override
		public void onCropped(Uri output) {
			Intent intent = new Intent();
			String path = new File(output.getPath()).toString();
			intent.putExtra("file", path);
			if (cropSave != null) {
				intent.putExtra("cropSave", cropSave);
			}
			setResult(Activity.RESULT_OK, intent);
			finish();
		}

		@Override
		public void onBusyChanged(boolean enable) {
			if (confirmButton != null) {
				// Disables the main confirm button while the layout reports it is busy, which
				// blocks a second save or crop request.
				confirmButton.setEnabled(!enable);
			}
		}

		@Override
		public void onCropError(String reason) {
		}
	};
	
	@Override
	public void onAttachedToWindow() {
		// The crop layout is configured only once the window is attached, restoring any saved crop
		// state because requestImmediate is false.
		activity.setupCropLayout(false);		
	}
	
	private String currentAdjustment;
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int vid = v.getId();
			if (vid == ViewRes.confirm) {
				// The crop state is read before the save starts so that onCropped can return it
				// later.
				cropLayout.setProcessing(true);
				cropSave = cropLayout.getCropSave();
				saveEditedImage();
			} else if (vid == ViewRes.back) {
				// The source is reloaded without restoring the saved crop state, and the edits
				// that it undoes are dropped.
				editOps.clear();
				setupCropLayout(true);
			}
		}
	};
	
	private boolean initialCropDone = false;
	/**
	 * Runs once. It masks the frame bitmap and positions it as an overlay aligned with the crop
	 * rectangle. While the layout or its crop rectangle is not available yet, it polls again every
	 * 100 ms.
	 */
	private void applyInitialCrop() {
		if (initialCropDone) return;
		RectF r = null;
		boolean ready = (cropLayout != null);
		if (ready) {
			r = cropLayout.getCropRectAbsolutePosition();
			if (r == null) ready = false;
		}
		if (!ready) {
			new Handler().postDelayed(new Runnable() {						
				@Override
				public void run() {
					activity.applyInitialCrop();
				}
			}, 100);
			return;
		}
		// The unmasked frame is recycled after masking, so frameBitmap holds only the masked
		// result from here on.
		Bitmap croppedMask = BitmapUtils.maskBitmap(frameBitmap, maskBitmap);
		frameBitmap.recycle();
		frameBitmap = croppedMask;
		if (croppedMask != null) {
			ImageView imageView = activity.findViewById(ViewRes.frameOverlay);
			imageView.setImageBitmap(frameBitmap);			
			// Scale maps output-space units to screen pixels. For example, a 600 px crop rectangle
			// with outputWidth 200 gives scale 3, and maskX 10 then shifts the overlay 30 px left
			// of the rectangle's left edge.
			float scale = r.width() / outputWidth;			
			cropLeft = Math.round(r.left - (maskX * scale));
			cropTop = Math.round(r.top - (maskY * scale));	
			cropWidth = frameBitmap.getWidth();
			cropHeight = frameBitmap.getHeight();
			if (useDensityScale) {				
				cropWidth = AppUtils.dpToPx(cropWidth);
				cropHeight = AppUtils.dpToPx(cropHeight);
			}
			cropWidth = (int) (cropWidth * scale);
			cropHeight = (int) (cropHeight * scale);
			Debug.w(cropLeft + " " + cropTop + " " + cropWidth + " " + cropHeight);
			// Scale first, then translate, so the offset is applied in screen pixels and is not
			// scaled again.
			Matrix mx = new Matrix();
			mx.preScale(scale, scale);
			mx.postTranslate(cropLeft, cropTop);
			imageView.setScaleType(ImageView.ScaleType.MATRIX);				
			imageView.setImageMatrix(mx);
		}
		// The spinner shown in onCreate for the frame type is hidden here even when masking
		// returned null.
		progressBar.setVisibility(View.GONE);
		initialCropDone = true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		LanguageHelper languageHelper = new LanguageHelper(this);
		languageHelper.checkOnStart();		
		setContentView(LayoutRes.activityCrop);
		activity = this;
		Intent intent = getIntent();
		if (intent != null) {
			this.imageLoader = ImageLoader.getInstance();
			if (!this.imageLoader.isInited()) {					
				this.imageLoader.init(ImageLoaderConfiguration.createDefault(getBaseContext()));					
			}
			titleText = findViewById(ViewRes.title);
			mainPanel = findViewById(ViewRes.editMenu);			
			contrastButton = findViewById(ViewRes.contrast);	
			brightnessOptionButton = findViewById(ViewRes.brightness);
			saturationButton = findViewById(ViewRes.saturation);
			hueButton = findViewById(ViewRes.hue);
			flipButton = findViewById(ViewRes.flip);
			editToggleButton = findViewById(ViewRes.editToggle);
			toolbarLayout = findViewById(ViewRes.toolbar);
			adjustContainer = findViewById(ViewRes.adjustContainer);
			progressBar = findViewById(ViewRes.progress);
			confirmButton = findViewById(ViewRes.confirm);
			backButton = findViewById(ViewRes.back);										
			if (titleText != null) {
				titleOriginal = titleText.getText().toString();
			}
			if (mainPanel != null) {
				mainPanel.setVisibility(View.GONE);
			}
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
				// Tints the indeterminate spinner with a fixed blue.
				progressBar.getIndeterminateDrawable().setColorFilter(0xFF309EE4, android.graphics.PorterDuff.Mode.SRC_IN);
			}
			sourceUri = intent.getData();			
			// Both output dimensions default to 200 when the caller omits them.
			outputWidth = intent.getIntExtra("outputW", 200);
			outputHeight = intent.getIntExtra("outputH", 200);
			cropType = intent.getStringExtra("type");
			if (useDensityScale) {
				outputWidth = AppUtils.dpToPx(outputWidth);
				outputHeight = AppUtils.dpToPx(outputHeight);
			}
			outputFormat = intent.getStringExtra("outputFormat");
			cropId = intent.getIntExtra("cropId", 0);			
			if (cropType.equals("frame")) {
				frameUrl = intent.getStringExtra("frameUrl");
				maskX = intent.getIntExtra("maskX", 0);
				maskY = intent.getIntExtra("maskY", 0);
				if (useDensityScale) {
					maskX = AppUtils.dpToPx(maskX);
					maskY = AppUtils.dpToPx(maskY);
				}
			}
			CropSaveState cropSave = (CropSaveState) intent.getSerializableExtra("cropSave");
			if (cropSave != null) {
				this.cropSave = cropSave;
			}
			String maskUrl = intent.getStringExtra("maskUrl");
			if (maskUrl != null) {
				try {
					maskUrls = new JSONArray(maskUrl);
					// cropId is 1-based. With the default cropId of 0, index -1 throws, the catch
					// logs the error and maskUrl stays null.
					this.maskUrl = maskUrls.getString(cropId - 1);				
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (confirmButton != null) {
				confirmButton.setOnClickListener(clickListener);
			}
			if (backButton != null) {
				backButton.setOnClickListener(clickListener);
			}						
			if (cropType.equals("frame")) {
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
				}
				DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false).considerExifParams(true).build();				
				if (this.imageLoader != null) {					
					// The two loads finish in either order. Each callback stores its bitmap and
					// calls applyInitialCrop only if the other bitmap has already arrived, so
					// masking starts after the second load completes.
					this.imageLoader.loadImage(frameUrl, options, new SimpleImageLoadingListener() {
						
						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							frameBitmap = loadedImage;
							if (maskBitmap != null) {
								applyInitialCrop();
							}							
						}
					});				
					this.imageLoader.loadImage(this.maskUrl, options, new SimpleImageLoadingListener() {
						
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							maskBitmap = loadedImage;
							if (frameBitmap != null) {
								applyInitialCrop();
							}
							
						}
					});															
				}
			}
						
			if (editToggleButton != null) {
				editToggleButton.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						if (mainPanel.getVisibility() == View.VISIBLE) {
							mainPanel.setVisibility(View.GONE);
						} else {
							mainPanel.setVisibility(View.VISIBLE);
						}							
					}
				});
			}
			
			if (contrastButton != null) {
				contrastButton.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						showAdjustPanel("contrast", v);	
					}
				});
			}
			
			if (brightnessOptionButton != null) {
				brightnessOptionButton.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {												
						showAdjustPanel("brightness", v);	
					}
				});
			}
			
			if (saturationButton != null) {
				saturationButton.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {						
						showAdjustPanel("saturation", v);	
					}
				});
			}
			
			if (hueButton != null) {
				hueButton.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {						
						showAdjustPanel("hue", v);	
					}
				});
			}

			if (flipButton != null) {
				flipButton.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {		
						// The flip is applied to the on-screen bitmap at once and recorded
						// separately for the full-size replay.
						cropView.bitmap = BitmapUtils.flipHorizontal(cropView.bitmap);
						cropView.invalidate();
						// Flip acts as a toggle in the record: a second flip removes the stored
						// "flip" instead of adding another one. Returning right after the removal
						// stops the loop from continuing over the changed list.
						if (editOps.size() > 0) {
							for (Object obj : editOps) {
								if (obj instanceof String && obj.equals("flip")) {
									editOps.remove(obj);
									return;
								}
							}
						}
						editOps.add("flip");
					}
				});
			}
		}
		
	}
	
	/**
	 * Re-decodes the source file, applies editOps in order and overwrites the source as JPEG at
	 * quality 85, so the crop then reads the edited pixels. When there are no edits, or the file
	 * or bitmap is missing, doInBackground returns null without saving.
	 */
	private void saveEditedImage() {
		AsyncTask<Void,Void,Boolean> task = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				if (editOps.size() == 0) return null;				
				if (sourceUri == null) return null;
				File inputPath = new File(sourceUri.getPath());
				if (!inputPath.exists()) return null;
				Bitmap bit = BitmapUtils.decodeBitmapScaled(activity, inputPath, 0, 0);
				if (bit == null) return null;				
				// A copy, since the screen may change the list while this runs.
				for (Object editObj : new ArrayList(editOps)) {					
					if (editObj instanceof ColorMatrixColorFilter) {
						Canvas canvas = new Canvas(bit);
						Paint paint = new Paint();
						paint.setColorFilter((ColorMatrixColorFilter) editObj);
						// Drawing the bitmap onto itself through the filter's paint bakes the
						// color change into its pixels.
						canvas.drawBitmap(bit, 0, 0, paint);
					} else if (editObj instanceof String) {
						if (editObj.equals("flip")) {
							bit = BitmapUtils.flipHorizontal(bit);
						}
					}										
				}
				return BitmapUtils.saveBitmap(bit, inputPath, 85, Bitmap.CompressFormat.JPEG);
			}
			

			@Override
			protected void onPostExecute(Boolean result) {				
				if (activity.isFinishing()) return;
				// The crop runs after every outcome, saved or not, unless the Activity is already
				// finishing.
				cropLayout.crop();				
			}
		};
		task.execute(new Void[0]);
	}
	
	/**
	 * Drops the live preview filter and closes the panel. Edits already in editOps are kept.
	 */
	private void resetColorFilter() {		
			cropView.bitmapPaint.setColorFilter(null);
			cropView.invalidate();		
		hideAdjustPanel();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LanguageHelper languageHelper = new LanguageHelper(this);
		languageHelper.checkOnResume();
	}
	
	/**
	 * Starting slider positions per adjustment. 100 is neutral for brightness, contrast and hue,
	 * and 200 is neutral for saturation because it maps to a saturation factor of 1.
	 */
	private HashMap<String, Integer> adjustValues = new HashMap<>();
	private void showAdjustPanel(String adjustType, View viewPressed) {		
		// The defaults are written again on every call, so each adjustment opens at its neutral
		// position.
		adjustValues.put("brightness", 100);
		adjustValues.put("contrast", 100);
		adjustValues.put("saturation", 200);
		adjustValues.put("hue", 100);
		if (cropView == null) return;
		if (adjustPanel == null) {
			// The panel is inflated and its listeners are attached only on the first call and
			// reused afterwards.
			adjustPanel = (RelativeLayout) LayoutInflater.from(this).inflate(LayoutRes.adjustPanel, null);								
			adjustContainer.addView(adjustPanel);
			View resetButton = adjustPanel.findViewById(ViewRes.adjustCancel);
			resetButton.setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(View v) {
					resetColorFilter();
				}
			});
			View confirmButton = adjustPanel.findViewById(ViewRes.confirm);
			confirmButton.setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(View v) {
					applyFilterEdit();
				}
			});
			SeekBar seekBar = adjustPanel.findViewById(ViewRes.adjustSeekBar);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {				
				float value;
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					value = progress;
					ColorMatrix matrix = new ColorMatrix();
					// a progress of 100 is neutral for brightness, contrast and hue
					switch (currentAdjustment) {
					case "brightness":
						// Maps progress to -100..100 and scales it to -200..200. For example,
						// progress 150 gives 50 / 100 * 200 = 100, and progress 50 gives -100.
						value = ((value > 100) ? value - 100 : ((100 - value) * -1)) / 100f * 200f;						
						BitmapUtils.setBrightness(matrix, value);
						Debug.w("Brightness: " + Float.toString(value));
						break;
					case "contrast":
						// Same centering as brightness, scaled to -0.75..0.75. For example,
						// progress 150 gives 0.375.
						value = ((value > 100) ? value - 100 : ((100 - value) * -1)) / 100f * 0.75f;
						BitmapUtils.setContrast(matrix, value);
						Debug.w("Contrast: " + Float.toString(value));
						break;
					case "saturation":
						// Progress 200 gives 100, so the factor passed to setSaturation is 1,
						// which leaves colors unchanged. Progress 0 gives 0, which removes all
						// color.
						value = (value / 200f) * 100;						
						matrix.setSaturation(value / 100);
						Debug.w("Saturation: " + Float.toString(value));
						break;
					case "hue":
						// Maps progress to -100..100 and passes degrees to rotateHue. For example,
						// progress 150 gives 50, and 50 / 100 * 180 = 90 degrees.
						value = (value > 100) ? value - 100 : ((100 - value) * -1f);						
						BitmapUtils.rotateHue(matrix, value / 100f * 180f);
						Debug.w("Hue: " + Float.toString(value));
						break;
					}
									
					ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
					cropView.bitmapPaint.setColorFilter(filter);				
					cropView.invalidate();
					pendingFilter = filter;
				}
			});
		}				
		// currentAdjustment must be set before setProgress, because setProgress can fire
		// onProgressChanged, which switches on this value.
		currentAdjustment = adjustType;		
		SeekBar seekBar = adjustPanel.findViewById(ViewRes.adjustSeekBar);		
		seekBar.setProgress(adjustValues.get(currentAdjustment));
		//Set title text
		titleText.setText(viewPressed.getTag().toString());
		mainPanel.setVisibility(View.GONE);
		adjustPanel.setVisibility(View.VISIBLE);
		toolbarLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Bakes the previewed filter into the on-screen bitmap when that bitmap is mutable, then
	 * clears the paint filter so it is not applied twice. Independently, it records the filter for
	 * the full-size replay.
	 */
	private void applyFilterEdit() {
		if (cropView != null && cropView.bitmap.isMutable()) {
			Canvas canvas = new Canvas(cropView.bitmap);
			canvas.drawBitmap(cropView.bitmap, 0, 0, cropView.bitmapPaint);
			cropView.bitmapPaint.setColorFilter(null);
			cropView.invalidate();
		}
		if (pendingFilter != null) {
			editOps.add(pendingFilter);
		}
		hideAdjustPanel();
	}
	
	private void hideAdjustPanel() {
		if (adjustPanel == null) return;
		//Reset title text
		titleText.setText(titleOriginal);
		adjustPanel.setVisibility(View.GONE);
		toolbarLayout.setVisibility(View.VISIBLE);		
	}

	private void setupCropLayout(boolean requestImmediate) {
		if (cropLayout == null) {
			int fillColor = Color.BLACK;
			int borderColor = Color.TRANSPARENT;
			// The "template" type gets a semi-transparent fill and a white border, and every other
			// type gets an opaque black fill and no visible border.
			if (cropType.equals("template")) {
				fillColor = 0xAA000000;
				borderColor = Color.WHITE;
			}
			cropLayout = findViewById(ViewRes.cropLayout);
			// Initialization and view lookup happen only on the first call, and the colors are set
			// before initPaints runs.
			cropLayout.initialize();		
			cropLayout.setOnCropListener(cropListener);		
			cropView = cropLayout.getCropView();
			cropView.fillColor = fillColor;
			cropView.borderColor = borderColor;
			cropView.initPaints();
		}
		// The source and output settings are applied on every call, so the back button reloads the
		// image.
		cropLayout.setSource(sourceUri, outputWidth, outputHeight);
		cropLayout.setOutputFormat(outputFormat);
		if (!requestImmediate) {
			if (this.cropSave != null) {				
				cropLayout.setCropSave(this.cropSave);
			}
		}
	}
}
