/*
 * Detects the notch on Xiaomi devices, using the cutout path on API 28 and later. Below that it
 * reads a system property reflectively and takes the height from a system dimension resource.
 */
package com.dorronex.notch;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;

public final class NotchXiaoMi extends NotchBase {
	public NotchXiaoMi(Context c) {
		super(c);
	}

	protected void Init(){
		int sdkInt = Build.VERSION.SDK_INT;
		if(sdkInt >= Build.VERSION_CODES.P) {
			GetAndroidPNotchInfo();
			// Returning here leaves _isInit to the posted cutout task.
			return;
		}

		try {
			ClassLoader classLoader = this._context.getClassLoader();
			//通过系统属性的进行判断
			Class clazz = classLoader.loadClass("android.os.SystemProperties");
			Method get = clazz.getMethod("get", String.class);
			String ret = (String) get.invoke(clazz, "ro.miui.notch");
			// Only the exact value "1" counts as a notch; any other value, including an empty
			// string, gives false.
			_hasNotch = (ret.compareTo("1")==0);
			//通过资源获取小米刘海屏的高度
			if(_hasNotch) {
				int resourceId = this._context.getResources().getIdentifier(
						"notch_height",
						"dimen", "android" );
				// The height stays 0 when the resource is missing.
				if( resourceId > 0)
					_notchHeight = this._context.getResources().getDimensionPixelSize(resourceId);
			}

		} catch (Exception e) {
			Log.e("Notch", e.toString());
		}

		// Reached after the catch too, so HasInit() becomes true even when reflection fails.
		_isInit = true;

	}

	private boolean isHideNotch(Context c){
		int ret;
		// Defaults to 0 when the setting is absent, giving false.
		ret = Settings.Global.getInt(c.getContentResolver(), "force_black", 0);
		return (ret == 1 );

	}
}
