/*
 * Checks two helpers under Robolectric: how UrlBuilder replaces a query parameter, and which
 * fingerprint and app id AppInfo derives from the installed package's signatures.
 */
package com.google.identitytoolkit.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void replaceQueryParameterReplacesOrAppends() {
		// With no query the parameter follows a '?'; a present key is replaced where it stands,
		// keeping the valueless key and the value that holds '='; an absent key is appended after
		// '&'.
		assertEquals("https://a.example/w?mode=select",
				new UrlBuilder("https://a.example/w").replaceQueryParameter("mode", "select").toString());
		assertEquals("https://a.example/w?x=1&mode=select&flag&y=a=b",
				new UrlBuilder("https://a.example/w?x=1&mode=old&flag&y=a=b")
						.replaceQueryParameter("mode", "select").toString());
		assertEquals("https://a.example/w?x=1&mode=select",
				new UrlBuilder("https://a.example/w?x=1").replaceQueryParameter("mode", "select").toString());
	}

	@Test
	public void appInfoFingerprintsTheFirstSignature() {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = shadowOf(app.getPackageManager())
				.getInternalMutablePackageInfo(app.getPackageName());
		// Two signatures are installed, but the expected fingerprint belongs to the first one
		// only.
		info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3}), new Signature(new byte[] {4})};

		AppInfo appInfo = AppInfo.getAppInfo(app);
		// SHA-1 of the bytes 01 02 03
		assertEquals("7037807198C22A7D2B0807371D763779A84FDFCF", appInfo.base16SignatureFingerprint);
		// The expected id ends with the app's package name after the colon.
		assertEquals("cDeAcZjCKn0rCAc3HXY3eahP388:de.alretra.ratemypicture2", appInfo.appId);
	}
}
