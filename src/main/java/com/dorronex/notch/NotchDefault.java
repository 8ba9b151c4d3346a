/*
 * On API 28 and later, reads the cutout asynchronously; below that, reports no notch and marks
 * itself initialised at once.
 */
package com.dorronex.notch;

import android.content.Context;
import android.os.Build;

public final class NotchDefault extends NotchBase {
	public NotchDefault(Context c) {
		super(c);
	}

	public void Init(){
		int sdkInt = Build.VERSION.SDK_INT;
		if(sdkInt >= Build.VERSION_CODES.P) {
			GetAndroidPNotchInfo();
		} else {
			_isInit = true;
		}

	}

}
