package com.google.identitytoolkit.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Holds verification info for an application (package). */
public final class AppInfo {
  /**
   * Upper-case hex digits; a nibble value of 0 to 15 indexes straight into this table.
   */
  private static final char[] BASE16_ALPHABET = "0123456789ABCDEF".toCharArray();

  /**
   * The URL-safe base64 alphabet has no ':', so the first ':' in appId always ends the
   * fingerprint.
   */
  private static final String APP_ID_DELIMITER = ":";

  /** sha-1 fingerprint of the application signature in base-16 form. */
  public final String base16SignatureFingerprint;

  /** BASE64 URL encoded sha-1 fingerprint of the application signature. */
  public final String base64SignatureFingerprint;

  /** app id as "base64 encoded fingerprint" + ":" + "package name". */
  public final String appId;

  /** Package name of the application. */
  public final String packageName;

  /** Meta data for the application. */
  public final Bundle metaData;

  /**
   * Gets the app info of the application owning the given context.
   *
   * @param context the application context; cannot be null.
   * @return the {@link AppInfo} retrieved from given context.
   */
  public static AppInfo getAppInfo(Context context) {
    PackageManager pm = context.getPackageManager();
    String packageName = context.getPackageName();
    Signature signature;
    Bundle metaData;
    try {
      // Only the first signing certificate is fingerprinted; any further signatures are ignored.
      signature = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures[0];
      metaData = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
    } catch (PackageManager.NameNotFoundException e) {
      throw new RuntimeException(e);
    }
    return new AppInfo(packageName, signature, metaData);
  }

  private AppInfo(String packageName, Signature signature, Bundle metaData) {
    this.packageName = packageName;
    byte[] fingerprint;
    try {
      // A SHA-1 digest is 20 bytes, giving 40 hex characters and 27 unpadded base64 characters.
      fingerprint = MessageDigest.getInstance("SHA1").digest(signature.toByteArray());
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
    base16SignatureFingerprint = toBase16(fingerprint);
    base64SignatureFingerprint =
        Base64.encodeToString(fingerprint, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    this.metaData = metaData;

    appId = base64SignatureFingerprint + APP_ID_DELIMITER + packageName;
  }

  /**
   * Two characters per byte, so an empty array gives an empty string.
   */
  private static String toBase16(byte[] bytes) {
    char[] output = new char[2 * bytes.length];
    for (int i = 0; i < bytes.length; i++) {
      // The mask turns a signed byte into 0..255. Without it, -1 >>> 4 would be a huge index. For
      // example, 0xAB gives 171, which yields "A" and "B".
      int v = 0xff & bytes[i];
      output[2 * i] = BASE16_ALPHABET[v >>> 4];
      output[2 * i + 1] = BASE16_ALPHABET[v & 0x0f];
    }
    return new String(output);
  }
}
