/*
 * Stand-in for com.kbeanie.imagechooser.api.ChosenImage (image chooser library): the chosen
 * picture as a file in the app's storage.
 */
package com.kbeanie.imagechooser.api;

public class ChosenImage {

	private final String filePathOriginal;

	ChosenImage(String filePathOriginal) {
		this.filePathOriginal = filePathOriginal;
	}

	public String getFilePathOriginal() {
		return filePathOriginal;
	}
}
