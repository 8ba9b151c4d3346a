/*
 * Detects the notch on Samsung devices. IsSamsung inspects build strings. Init uses the cutout
 * path on API 28 and later; otherwise it treats a non-empty built-in cutout spec string as a notch
 * and reports the status bar height as the notch height.
 */
package com.dorronex.notch;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Locale;

public final class NotchSamsung extends NotchBase {
	public NotchSamsung(Context c) {
		super(c);
	}

	/**
	 * The fingerprint decides alone when it is non-empty; the manufacturer is consulted only when
	 * the fingerprint is empty.
	 */
	public static boolean IsSamsung(){
		String fingerprint = Build.FINGERPRINT;
		if (!TextUtils.isEmpty(fingerprint)) {
			return fingerprint.toLowerCase(Locale.getDefault()).contains("samsung");
		}
		String manufacturer = Build.MANUFACTURER;
		if (!TextUtils.isEmpty(manufacturer)) {
			return manufacturer.toLowerCase(Locale.getDefault()).contains("samsung");
		}
		return false;
	}

	protected void Init(){
		int sdkInt = Build.VERSION.SDK_INT;
		if(sdkInt>=Build.VERSION_CODES.P) {
			GetAndroidPNotchInfo();
			// Returning here leaves _isInit to the posted cutout task.
			return;
		}

		try {
			Resources resources = this._context.getResources();
			//获取刘海屏参数
			int resourceId = resources.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");//系统中此属性的描述字符串为config_mainBuiltInDisplayCutout
			String spec = null;
			if( resourceId > 0){
				spec = resources.getString(resourceId);
			}
			//判断是否有刘海屏
			_hasNotch = !TextUtils.isEmpty(spec);
			//有的话获取刘海屏高度
			if(_hasNotch) {
				// The status bar height stands in as the notch height.
				resourceId = this._context.getResources().getIdentifier(
						"status_bar_height",
						"dimen", "android" );
				if( resourceId > 0)
					_notchHeight = this._context.getResources().getDimensionPixelSize(resourceId);
				else {
					// When the public lookup finds no resource, the id is read reflectively from
					// the internal dimension class instead.
					try {
						Class<?> c = Class.forName("com.android.internal.R$dimen");
						Object obj = c.newInstance();
						Field field = c.getField("status_bar_height");
						int statusBarHeightId = Integer.parseInt(field.get(obj).toString());
						_notchHeight = this._context.getResources().getDimensionPixelSize(statusBarHeightId);
					}catch (Exception e2){
						// A failed reflective lookup falls back to no height while keeping
						// _hasNotch true.
						_notchHeight = 0;
					}
				}
			}
		} catch (Exception e) {
			Log.e("Notch", e.toString());
		}
		// Set after both success and failure of the pre-P detection.
		_isInit = true;
	}

}
