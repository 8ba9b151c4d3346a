/*
 * Detects the notch on Huawei devices. API 28 and later use the shared cutout path, while older
 * versions call vendor utility methods by reflection. Any reflection failure is logged and leaves
 * no notch.
 */
package com.dorronex.notch;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

public final class NotchHuaWei extends NotchBase {
	public NotchHuaWei(Context c) {
		super(c);
	}

	protected void Init() {

		int sdkInt = Build.VERSION.SDK_INT;
		if (sdkInt >= Build.VERSION_CODES.P)
			GetAndroidPNotchInfo();
		else {
			try {
				ClassLoader cl = this._context.getClassLoader();
				Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
				Method hasNotchInScreen = HwNotchSizeUtil.getMethod("hasNotchInScreen");
				_hasNotch = (boolean) hasNotchInScreen.invoke(HwNotchSizeUtil);
				if (_hasNotch) {
					Method getNotchSize = HwNotchSizeUtil.getMethod("getNotchSize");
					int[] ret = (int[]) getNotchSize.invoke(HwNotchSizeUtil);
					// Only a two-element result is used, and its second element is the height; for
					// example, {x, 80} gives 80.
					if (ret != null && ret.length == 2)
						_notchHeight = ret[1];
				}
			} catch (Exception e) {
				Log.e("Notch", e.toString());
			}

			// Reached even after an exception, so HasInit() turns true with whatever values were
			// set.
			_isInit = true;
		}

	}
}
