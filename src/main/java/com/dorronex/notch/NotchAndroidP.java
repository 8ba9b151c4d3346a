/*
 * Always reads the notch through the shared API 28 DisplayCutout path.
 */
package com.dorronex.notch;

import android.content.Context;

public final class NotchAndroidP extends NotchBase {
	public NotchAndroidP(Context c) {
		super(c);
	}

	/**
	 * Skips any SDK check, so the cutout path runs on every version.
	 */
	protected void Init(){
		GetAndroidPNotchInfo();
	}
}
