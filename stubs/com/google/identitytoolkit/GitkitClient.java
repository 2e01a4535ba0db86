/*
 * Stand-in for com.google.identitytoolkit.GitkitClient (Google Identity Toolkit Android client, not
 * served by any registry). It signs in a local identity with no network: the email and display
 * name come from the System properties "gitkit.email" and "gitkit.displayname". The token string
 * is "gitkit-standin." + P + "." + H, where P is the URL-safe unpadded Base64 of
 * "providerId\nlocalId\nemail\ndisplayName" (UTF-8) and H the lowercase hex SHA-256 of
 * P + "|rmp-gitkit-standin"; the webservice stand-in checks it.
 */
package com.google.identitytoolkit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.google.identitytoolkit.util.AppInfo;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GitkitClient {

	private static final String TAG = "GitkitClient";
	private static final String TOKEN_PREFIX = "gitkit-standin.";
	private static final String TOKEN_SECRET = "|rmp-gitkit-standin";
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	public interface SignInCallbacks {
		void onSignIn(IdToken idToken, GitkitUser user);

		void onSignInFailed();
	}

	public static Builder newBuilder(Context context, SignInCallbacks callbacks) {
		return new Builder(context, callbacks);
	}

	public static class Builder {
		private final Context context;
		private final SignInCallbacks callbacks;
		private UiManager uiManager;

		Builder(Context context, SignInCallbacks callbacks) {
			this.context = context;
			this.callbacks = callbacks;
		}

		public Builder setUiManager(UiManager uiManager) {
			this.uiManager = uiManager;
			return this;
		}

		public GitkitClient build() {
			return new GitkitClient(context, callbacks, uiManager);
		}
	}

	private final SignInCallbacks callbacks;
	private final UiManager uiManager;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private GitkitClient(Context context, SignInCallbacks callbacks, UiManager uiManager) {
		this.callbacks = callbacks;
		this.uiManager = uiManager;
		logAppConfig(context);
		uiManager.setRequestHandler(new UiManager.RequestHandler() {
			@Override
			public void handle(UiManager.Request request) {
				IdProvider provider = null;
				if (request instanceof UiManager.StartSignInRequest) {
					provider = ((UiManager.StartSignInRequest) request).getIdProvider();
				}
				signIn(provider);
			}
		});
	}

	/**
	 * Shows the app's start screen; the sign-in itself starts from a StartSignInRequest.
	 */
	public void startSignIn() {
		uiManager.showStartSignIn(null);
	}

	/**
	 * The stand-in starts no activities, so no result is its own.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * The stand-in has no web redirect, so no intent is its own.
	 */
	public boolean handleIntent(Intent intent) {
		return false;
	}

	private void signIn(final IdProvider provider) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (provider == null) {
					uiManager.handleError(UiManager.ErrorCode.UNKNOWN_ERROR);
					callbacks.onSignInFailed();
					return;
				}
				String email = System.getProperty("gitkit.email", "user@localhost");
				String displayName = System.getProperty("gitkit.displayname", "Local User");
				String providerId = provider.getProviderId();
				String localId = "local-" + sha256Hex(email).substring(0, 16);
				String payload = Base64.encodeToString(
						(providerId + "\n" + localId + "\n" + email + "\n" + displayName).getBytes(UTF_8),
						Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
				String token = TOKEN_PREFIX + payload + "." + sha256Hex(payload + TOKEN_SECRET);
				callbacks.onSignIn(new IdToken(token, localId, email, providerId),
						new GitkitUser(displayName));
			}
		});
	}

	/**
	 * Logs the app id and whether the api key meta-data is set (the real client needs both; the
	 * local sign-in does not). Missing signatures or meta-data are tolerated.
	 */
	private static void logAppConfig(Context context) {
		try {
			AppInfo appInfo = AppInfo.getAppInfo(context);
			Bundle metaData = appInfo.metaData;
			boolean hasApiKey = metaData != null && metaData.containsKey("identitytoolkit.api_key");
			Log.d(TAG, "Local sign-in stand-in for app " + appInfo.appId + ", api key set: " + hasApiKey);
		} catch (RuntimeException e) {
			Log.d(TAG, "Local sign-in stand-in, no app info: " + e);
		}
	}

	private static String sha256Hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF_8));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
