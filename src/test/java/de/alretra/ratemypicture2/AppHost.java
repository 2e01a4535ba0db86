package de.alretra.ratemypicture2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's host on this machine (README, "Start the app"): the webservice stand-in, then the app
 * from its launcher activity; with -Dstart.signin=EMAIL it signs in first and opens the app again
 * (the front page). Prints the texts of the shown screen and writes target/screen.png (drawn where
 * tools/start.sh chooses Robolectric's native graphics).
 */
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AppHost extends AppTestCase {

	@Test
	public void start() throws Exception {
		String email = System.getProperty("start.signin", "");
		if (!email.isEmpty()) {
			signIn(email, System.getProperty("start.name", email.replaceAll("@.*", "")), R.id.login_google);
		}
		Activity shown = launch();
		if (shown.isFinishing()) {
			shown = next(shown, LoginActivity.class);
		}
		long end = System.currentTimeMillis() + 3000;
		waitFor(() -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return System.currentTimeMillis() > end;
		});
		View root = shown.getWindow().getDecorView();
		System.out.println("== " + shown.getClass().getSimpleName() + ": " + shown.getTitle());
		print(root);
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: target/screen.png");
	}

	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
