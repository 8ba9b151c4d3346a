package com.dorronex.notch;

/**
 * Labels for the detected device family, stored on a detector through SetDevice.
 */
enum NotchDevice {
	DEFAULT,
	HUAWEI,
	MEIZU,
	OPPO,
	VIVO,
	SAMSUNG,
	XIAOMI
}
