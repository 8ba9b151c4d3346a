/*
 * Detects the notch on Oppo devices, using the cutout path on API 28 and later and a package
 * manager feature check below that.
 */
package com.dorronex.notch;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public final class NotchOppo extends NotchBase {
	public NotchOppo(Context c) {
		super(c);
	}

	protected void Init() {

		int sdkInt = Build.VERSION.SDK_INT;
		if (sdkInt >= Build.VERSION_CODES.P)
			GetAndroidPNotchInfo();
		else {
			try {
				_hasNotch = this._context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
				// The height is a fixed 80 whenever the feature is present, not a measured value.
				if (_hasNotch)
					_notchHeight = 80;
			} catch (Exception e) {
				Log.e("Notch", e.toString());
			}

			_isInit = true;
		}

	}

}
