/*
 * Picks one vendor detector for the device and caches it for the whole process. Init() must run
 * first, from an Activity. The query methods report nothing until the chosen detector says it is
 * initialised, which for API 28 and later happens only after its posted cutout task runs.
 * Manufacturer substrings are tested first, then Meizu system properties, then Samsung build
 * strings, with the default detector as the fallback.
 */
package com.dorronex.notch;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

public final class NotchUtils {

	/**
	 * Set once by Init() and never reset.
	 */
	private static NotchBase targetNotchDevice = null;

	private static NotchDevice GetNotchDevice(Activity context) {
		// Checks the same things in the same order as GetNotch, so the label matches the class
		// chosen.
		String phoneUpperModel = Build.MANUFACTURER.toUpperCase();
		if (phoneUpperModel.contains("HUAWEI"))
			return NotchDevice.HUAWEI;

		if (phoneUpperModel.contains("XIAOMI"))
			return NotchDevice.XIAOMI;

		if (phoneUpperModel.contains("OPPO"))
			return NotchDevice.OPPO;

		if (phoneUpperModel.contains("VIVO"))
			return NotchDevice.VIVO;

		// Reached only when no earlier manufacturer name matched; for example, a manufacturer of
		// "samsung" skips the first four checks and ends at SAMSUNG unless the Flyme properties
		// are present.
		if (NotchMeizu.isMeizu())
			return NotchDevice.MEIZU;


		if (NotchSamsung.IsSamsung())
			return NotchDevice.SAMSUNG;

		return NotchDevice.DEFAULT;
	}

	private static NotchBase GetNotch(Activity context) {
		// The window's context is handed on; the cutout path later casts it to Activity.
		Context c = context.getWindow().getContext();
		String phoneUpperModel = Build.MANUFACTURER.toUpperCase();
		Log.i("Notch", "phoneUpperModel:" + phoneUpperModel);

		if (phoneUpperModel.contains("HUAWEI"))
			return new NotchHuaWei(c);

		if (phoneUpperModel.contains("XIAOMI"))
			return new NotchXiaoMi(c);

		if (phoneUpperModel.contains("OPPO"))
			return new NotchOppo(c);

		if (phoneUpperModel.contains("VIVO"))
			return new NotchVivo(c);

        if (NotchMeizu.isMeizu())
			return new NotchMeizu(c);


		if (NotchSamsung.IsSamsung())
			return new NotchSamsung(c);

		return new NotchDefault(c);
	}

	public static void Init(Activity context)
	{
		// Only the first call builds a detector; later calls, even from another Activity, reuse
		// it.
		if (targetNotchDevice == null) {
			targetNotchDevice = GetNotch(context);
			targetNotchDevice.SetDevice(GetNotchDevice(context));
		}
	}

	public static boolean HasInit()
	{
		if (targetNotchDevice != null)
		{
			return targetNotchDevice.IsInit();
		}
		return false;
	}

	public static boolean HasNotch()
	{
		// Reports false while detection is pending, not only when there is no notch.
		if (HasInit() == false)
			return false;

		return targetNotchDevice.HasNotch();
	}

	public static int GetNotchHeight()
	{
		// Returns 0 both before initialisation and when there is no notch.
		if (HasNotch()) {
			return targetNotchDevice.GetNotchHeight();
		}

		return 0;
	}

}
