package de.alretra.ratemypicture2.utils;

import android.graphics.Color;

public class ColorGradient {

	/**
	 * 0 gives red, 1 gives green, values between are mixed linearly. Values outside are clamped.
	 */
	public static int getColorFromRedGreenGradient(float value) {
		float v = Math.max(0f, Math.min(1f, value));
		return Color.rgb(Math.round(255 * (1 - v)), Math.round(255 * v), 0);
	}
}
