/*
 * Keeps a premium flag in the "default" SharedPreferences and, the first time premium is set,
 * records that moment in epoch seconds under becamePremiumTime.
 */
package com.pelveto.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class User {
	
	public static boolean isPremium(Context context) {
		return context.getSharedPreferences("default", Context.MODE_PRIVATE).getBoolean("isPremium", false);
	}
	
	public static void setPremium(Context context, boolean isPremium) {
		SharedPreferences settings = context.getSharedPreferences("default", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isPremium", isPremium);
		
		// if just connect to premium account
		if (isPremium && settings.getLong("becamePremiumTime", 0)==0) { // 0: nothing value put
			editor.putLong("becamePremiumTime", new Date().getTime()/1000);
		}
		
		editor.apply();
	}
	
}
