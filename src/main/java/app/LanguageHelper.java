package app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.util.AppUtils;

public class LanguageHelper {

    private Activity activity;

    public LanguageHelper(Activity _activity) {
        activity = _activity;
    }

    private void applyLanguage() {

        if (activity == null) {
            return;
        }

        // Find the current language
        String currentLanguage = activity.getResources().getConfiguration().locale.getLanguage();

        // Find the language configured for the API
        SharedPreferences sp = activity.getSharedPreferences("default", Context.MODE_PRIVATE);
        String apiLanguage = sp.getString("configLanguageApi", null);

        // Check if the current language is correct
        if (!currentLanguage.equals(apiLanguage)) {

            // Change the language
            AppUtils.setAppLanguage(activity, apiLanguage);

        }

    }

    public void checkOnStart() {
        applyLanguage();
    }

    public void checkOnResume() {
        applyLanguage();
    }

}
