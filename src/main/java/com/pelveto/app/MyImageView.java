/*
 * Shows one remote image, either in a WebView that draws the URL as a CSS background (for "gif"
 * files or when zoom is on) or in an ImageView filled by the shared Universal Image Loader. Each
 * display() call clears the old children, puts an optional spinner on top, starts the load and
 * removes the spinner when the page or bitmap finishes. It then reports to the listener. The scale
 * type, zoom and progress flags are read only inside display(), so their setters must run before
 * it. Detaching from the window destroys the current WebView.
 */
package com.pelveto.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.Locale;

import app.util.AppUtils;

public class MyImageView extends FrameLayout {

	private ImageLoader imageLoader;
	/**
	 * Kept as a field so the next display() and onDetachedFromWindow() can destroy the WebView
	 * that is showing.
	 */
	private WebView webView;
	private ProgressBar progressBar;
	private Context context;
	/**
	 * Replaced on every display(). Callbacks read this field when they fire, not when their load
	 * began.
	 */
	private LoadListener listener;
	private boolean showProgress = true;
	private boolean supportZoom = false;
	/**
	 * In the ImageView path only "cover" gives CENTER_CROP and any other string gives FIT_CENTER.
	 * In the WebView path the string goes into the CSS background-size value as it stands, so
	 * "contain" gives background-size:contain.
	 */
	private String scaleType = "cover";

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Passes a null listener, which also clears the listener of any earlier display().
	 */
	public void load(String url, String fileExt) {
		this.display(url, fileExt, null);
	}

	/**
	 * fileExt must not be null, since toLowerCase() runs outside any try. A load whose image view
	 * a later display() has replaced reports nothing.
	 */
	public void display(String url, String fileExt, LoadListener listener) {
		this.listener = listener;

		removeAllViews();

		// With the flag off, the field still holds the previous spinner, which removeAllViews()
		// has already detached. That is why later checks test its parent and not only null.
		if (showProgress) {
			progressBar = new ProgressBar(context);
			progressBar.setIndeterminate(true);
			progressBar.getIndeterminateDrawable().setColorFilter(0xFF309EE4, PorterDuff.Mode.SRC_IN);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			progressBar.setLayoutParams(params);
			addView(progressBar);
		}

		// for GIF or support zoom (image only)
		if (fileExt.toLowerCase(Locale.ROOT).equals("gif") || supportZoom) {
			try {
				// String.valueOf turns a null url into the text "null", and cssStringEscape keeps
				// the quoted url('...') from being closed early.
				String html = "<html>" +
				"<head>" +
				"<style>html { height:100%; } body { margin: 0; height:100%; } </style>" +
				"</head>" +
				"<body style=\"" +
				"background:url('" + cssStringEscape(String.valueOf(url)) + "'); " +
				"background-size:" + scaleType + "; " +
				"background-repeat:no-repeat; " +
				"background-position:center;\"></body>" +
				"</html>";

				if (webView != null) {
					webView.destroy();
				}

				// don't support zoom gif
				if (!supportZoom) {
					// Returning false means the WebView takes no touches, so a GIF without zoom
					// can't be scrolled or zoomed.
					webView = new WebView(context) {
						@Override
						public boolean dispatchTouchEvent(MotionEvent ev) {
							// no touch events
							return false;
						}
					};
				}

				// support zoom gif (image only)
				else {
					webView = new WebView(context);
				}

				addView(webView);

				// addView() put the WebView on top, and this lifts the spinner back above it.
				if (progressBar != null) {
					progressBar.bringToFront();
				}

				webView.setPadding(0, 0, 0, 0);
				webView.setBackgroundColor(AppUtils.getBackgroundColor(this));
				webView.setVerticalScrollBarEnabled(false);
				webView.setHorizontalScrollBarEnabled(false);
				webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

				// set zoom AFTER addView(webView)
				webView.getSettings().setSupportZoom(supportZoom);
				webView.getSettings().setBuiltInZoomControls(supportZoom);
				webView.getSettings().setDisplayZoomControls(false);

				webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				webView.getSettings().setDomStorageEnabled(true);

				File cacheDirFile = context.getCacheDir();
				if (!cacheDirFile.exists()) {
					cacheDirFile.mkdirs();
				}

				webView.getSettings().setAllowFileAccess(true);
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						if (progressBar != null && progressBar.getParent() == MyImageView.this) {
							removeView(progressBar);
						}

						// listener
						if (MyImageView.this.listener != null) {
							// The WebView path has no bitmap, so both sizes are reported as -1.
							MyImageView.this.listener.onLoadComplete(view, -1, -1);
						}
					}
				});

				webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

				// The return skips the ImageView path. An exception instead falls through to it.
				return;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Walks backwards so each removal leaves lower indices valid. The loop keeps only the
		// spinner, which drops a WebView left by an exception above.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			if (progressBar == null || getChildAt(i) != progressBar) {
				removeViewAt(i);
			}
		}

		// imageLoader
		imageLoader = ImageLoader.getInstance();

		// The loader is a process-wide singleton. Whichever caller inits it first sets the
		// configuration, including this age-limited disk cache.
		if (!imageLoader.isInited()) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
			.diskCache(new LimitedAgeDiskCache(StorageUtils.getCacheDirectory(context), 604800L))
			.build();
			imageLoader.init(config);
		}

		ImageView imageView = new ImageView(context);

		if (scaleType.equals("cover")) {
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		else {
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}

		addView(imageView);

		if (progressBar != null) {
			progressBar.bringToFront();
		}

		imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// display options
		DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(false)
		.considerExifParams(true)
		.build();

		// displayImage
		imageLoader.displayImage(url, imageView, displayOptions, new SimpleImageLoadingListener() {

			@Override
			public void onLoadingFailed(String s, View view, FailReason failReason) {
				if (view == null || view.getParent() != MyImageView.this) return;
				if (progressBar != null && progressBar.getParent() == MyImageView.this) {
					removeView(progressBar);
				}

				// listener
				if (MyImageView.this.listener != null) {
					MyImageView.this.listener.onLoadFailed(view);
				}
			}

			@Override
			public void onLoadingComplete(String s, View view, Bitmap bitmap) {
				super.onLoadingComplete(s, view, bitmap);
				if (view == null || view.getParent() != MyImageView.this) return;

				if (progressBar != null && progressBar.getParent() == MyImageView.this) {
					removeView(progressBar);
				}

				// listener
				if (MyImageView.this.listener != null) {
					// -1 marks a width and height that are unknown because no bitmap arrived.
					int bitmapWidth = -1;
					int bitmapHeight = -1;

					if (bitmap != null) {
						bitmapWidth = bitmap.getWidth();
						bitmapHeight = bitmap.getHeight();
					}

					MyImageView.this.listener.onLoadComplete(view, bitmapWidth, bitmapHeight);
				}
			}

		});
	}

	/**
	 * onLoadComplete gets -1 for both sizes from the WebView path, and the bitmap's pixel size
	 * from the ImageView path.
	 */
	public interface LoadListener {
		void onLoadFailed(View v);
		void onLoadComplete(View v, int imageWidth, int imageHeight);
	};

	public void setShowProgress(boolean visible) {
		showProgress = visible;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (webView != null) {
			webView.destroy();
		}
	}

	public void setScaleType(String type) {
		scaleType = type;
	}

	public void setSupportZoom(boolean enable) {
		supportZoom = enable;
	}

	/**
	 * Each quote, backslash, angle bracket, ampersand or control character becomes a CSS hex
	 * escape followed by a space. For example "a'b" becomes "a\27 b". The space ends the escape so
	 * that hex-like characters after it are not read as part of it.
	 */
	private static String cssStringEscape(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == 0x7f) {
				sb.append('\\').append(Integer.toHexString(c)).append(' ');
			}
			else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
