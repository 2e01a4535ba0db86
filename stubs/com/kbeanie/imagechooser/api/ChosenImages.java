/*
 * Stand-in for com.kbeanie.imagechooser.api.ChosenImages (image chooser library): the result of a
 * multiple choice, which the stand-in never makes.
 */
package com.kbeanie.imagechooser.api;

public class ChosenImages {
}
