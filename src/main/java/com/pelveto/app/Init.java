package com.pelveto.app;

import android.app.Activity;
import android.content.Context;

import app.util.AppUtils;

/**
 * Applies the language saved in preferences over the device locale on every create and resume.
 */
public class Init
{
	private Activity _activity;

	public Init(Activity activity)
	{
		_activity = activity;
	}

	public void onCreate()
	{
		this.fixLocale();
	}

	public void onResume()
	{
		this.fixLocale();
	}

	private void fixLocale()
	{
		if (_activity == null)
			return;

		String deviceLang = _activity.getResources().getConfiguration().locale.getLanguage();
		String appLang = _activity.getSharedPreferences("default", Context.MODE_PRIVATE).getString("configLanguageApi", null);

		// A missing setting (null) never equals the device language, so setAppLanguage is then called
		// with null.
		if (!deviceLang.equals(appLang))
		{
			AppUtils.setAppLanguage(_activity, appLang);
		}
	}
}
