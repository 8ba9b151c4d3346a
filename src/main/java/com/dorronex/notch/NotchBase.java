/*
 * Holds the notch state that each vendor detector fills and that NotchUtils reads. The constructor
 * stores the context and then calls the overridable Init(), so a subclass's detection runs inside
 * construction. The API 28 path posts its work to the decor view, so _hasNotch, _notchHeight and
 * _isInit change later, on the UI thread. Readers should therefore poll IsInit() before trusting
 * the other values.
 */
package com.dorronex.notch;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;

public abstract class NotchBase {

	protected Context _context = null;
	protected NotchDevice _device = null;
	protected int _notchHeight = 0;
	protected boolean _hasNotch = false;
	protected boolean _isInit = false;

	public NotchBase(Context c){
		_context = c;
		_device = NotchDevice.DEFAULT;
		// Init() here dispatches to the subclass override before the subclass constructor body
		// runs.
		Init();

	}

	/**
	 * Base behaviour reports no notch and is initialised at once.
	 */
	protected void Init(){
		_isInit = true;
	};

	public int GetNotchHeight(){
		return _notchHeight;
	}

	public boolean HasNotch(){
		return _hasNotch;
	}

	public boolean IsInit(){
		return _isInit;
	}

	public void SetDevice(NotchDevice device){
		_device = device;
	}

	protected void GetAndroidPNotchInfo(){
		// Requires _context to be an Activity, or the cast throws.
		final Window window = ((Activity)_context).getWindow();
		final View decorView = window.getDecorView();
		// Cutout insets are only available once the decor view is attached
		decorView.post(new Runnable() {
			@Override
			public void run() {
			DisplayCutout dc = decorView.getRootWindowInsets().getDisplayCutout();
			if(dc != null){
				_hasNotch = true;
				// Any orientation other than portrait takes the left inset; for example, landscape
				// with a left inset of 90 gives a height of 90.
				if(isCurOriLand(_context))
					_notchHeight = dc.getSafeInsetLeft();
				else
					_notchHeight = dc.getSafeInsetTop();
			}
			Log.i("Notch", "AndroidPNotchHeight:" + _notchHeight);
			// Set only after the posted task runs, so IsInit() stays false until then.
			_isInit = true;
			}
		});
	}

	public static boolean isCurOriLand(Context context) {
		int ori = 0;
		try {
			ori = context.getResources().getConfiguration().orientation;
			if (ori == Configuration.ORIENTATION_LANDSCAPE) {
				return true;
			} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Undefined orientations, or a failed lookup, count as landscape.
		return true;
	}
}
