package com.google.identitytoolkit.util;

/**
 * The one check UrlBuilder uses.
 */
public class Preconditions {
  public static <T> T checkNotNull(T reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }
}
