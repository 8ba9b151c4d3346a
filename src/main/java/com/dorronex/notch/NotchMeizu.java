/*
 * Detects the notch on Meizu devices. isMeizu reads system properties by reflection to recognise
 * the Flyme system. Init uses the shared cutout path on API 28 and later; otherwise it reads a
 * vendor feature flag and the user's hide setting, then takes the height from a system dimension
 * resource.
 */
package com.dorronex.notch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

public final class NotchMeizu extends NotchBase {
	public NotchMeizu(Context c) {
		super(c);
	}

	/**
	 * Returns an empty string when the reflective call fails, which both checks in isMeizu treat
	 * as not Meizu.
	 */
	private static String getSystemProperties(String key) {
		String value = "";
		try {
			@SuppressLint("PrivateApi") Class<?> cls = Class.forName("android.os.SystemProperties");
			Object obj = cls.newInstance();
			Method method = cls.getMethod("get", String.class);
			value = (String) method.invoke(obj, key);
		} catch (Exception e) {
			Log.e("Notch", "get SystemProperties error: " + e.getMessage());
		}
		return value;
	}

	public static boolean isMeizu(){
		String displayId = getSystemProperties("ro.build.display.id");
		String buildFlyme = getSystemProperties("ro.build.flyme.version");
		boolean isMeizuByDisplayId = false;
		// Any non-empty Flyme version property is enough on its own.
		boolean isMeizuByFlyme = buildFlyme != null && !buildFlyme.isEmpty();
		// The match ignores case, so an id containing "FLYME" or "flyme" both qualify.
		if(displayId != null && displayId.toLowerCase(Locale.getDefault()).contains("flyme")){
			isMeizuByDisplayId = true;
		}
		return isMeizuByFlyme || isMeizuByDisplayId;
	}

	protected void Init() {


		int sdkInt = Build.VERSION.SDK_INT;
		if (sdkInt >= Build.VERSION_CODES.P){
			GetAndroidPNotchInfo();
			// Returning here leaves _isInit to the posted cutout task.
			return;
		}


		try {
			Class FlymeFeature = Class.forName("flyme.config.FlymeFeature");
			Field IS_FRINGE_DEVICE = FlymeFeature.getDeclaredField("IS_FRINGE_DEVICE");
			boolean isNotch = (boolean) IS_FRINGE_DEVICE.get(null);
			if (isNotch)
			{
				// The notch counts only while it is not hidden in the system settings
				_hasNotch = (Settings.Global.getInt(this._context.getContentResolver(), "mz_fringe_hide", 0) == 1) == false;
			}
			// Stays false when the feature flag is false or the notch is hidden, so no height is
			// read.
			if(_hasNotch){
				int resourceId = this._context.getResources().getIdentifier(
						"fringe_height",
						"dimen", "android" );
				// getIdentifier returns 0 when the resource is absent, leaving the height at 0.
				if( resourceId > 0){
					_notchHeight = this._context.getResources().getDimensionPixelSize(resourceId);
				}
			}
		} catch (Exception e) {
			Log.e("Notch", e.toString());
		}

		// Reached after the catch too, so a failed lookup still reports initialisation with no
		// notch.
		_isInit = true;

	}

}
