/*
 * Detects a notch through a device-specific FtFeature class. On Android P and later it defers to
 * GetAndroidPNotchInfo from NotchBase; on older versions it queries FtFeature by reflection and
 * uses a fixed height. Results go into NotchBase's _hasNotch, _notchHeight and _isInit.
 */
package com.dorronex.notch;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

public final class NotchVivo extends NotchBase {
	/**
	 * FtFeature's flag for a notch.
	 */
	private static final int VIVO_NOTCH = 0x00000020;

	/**
	 * The notch height the maker gives, in dp.
	 */
	private static final float VIVO_NOTCH_HEIGHT_DP = 27F;

	public NotchVivo(Context c) {
		super(c);
	}

	protected void Init() {

		int sdkInt = Build.VERSION.SDK_INT;
		// Below P, _isInit is set here whatever the reflection does; from P on, setting it is left
		// to GetAndroidPNotchInfo.
		if (sdkInt >= Build.VERSION_CODES.P)
			GetAndroidPNotchInfo();
		else {
			try {
				ClassLoader cl = this._context.getClassLoader();
				Class FtFeature = cl.loadClass("android.util.FtFeature");
				Method isFeatureSupport = FtFeature.getMethod("isFeatureSupport", int.class);
				// Static method, so the class object serves as the receiver.
				_hasNotch = (boolean) isFeatureSupport.invoke(FtFeature, VIVO_NOTCH);
				if (_hasNotch)
					_notchHeight = (int) (VIVO_NOTCH_HEIGHT_DP * this._context.getResources().getDisplayMetrics().density + 0.5F);
			} catch (Exception e) {
				// Any failure, such as the class being absent on other devices, is only logged.
				// The notch fields keep their earlier values.
				Log.e("Notch", e.toString());
			}

			_isInit = true;
		}

	}

}
