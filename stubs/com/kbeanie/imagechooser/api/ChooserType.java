/*
 * Stand-in for com.kbeanie.imagechooser.api.ChooserType (image chooser library, not served by
 * any registry): the chooser types, which are also the request codes.
 */
package com.kbeanie.imagechooser.api;

public final class ChooserType {

	public static final int REQUEST_PICK_PICTURE = 291;
	public static final int REQUEST_CAPTURE_PICTURE = 294;

	private ChooserType() {
	}
}
