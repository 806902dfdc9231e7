/*
 * Shows one picture full screen: a MyImageView built in code and scaled with "contain" becomes the
 * whole content, then loads the "url" extra together with its file extension.
 */
package com.pelveto.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.util.FileUtils;

/**
 * Shows the filtered picture at the extra "url".
 */
public class ResultActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyImageView image = new MyImageView(this, null);
		image.setScaleType("contain");
		setContentView(image);

		String url = getIntent().getStringExtra("url");
		image.load(url, FileUtils.getFileExtension(url));
	}

}
